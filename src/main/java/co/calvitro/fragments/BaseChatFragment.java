/*
 * Declares the contract a chat page exposes to its host: header title, avatar, subtitle, toolbar
 * taps and the conversation's bare JID.
 */
package co.calvitro.fragments;

import android.support.v4.app.Fragment;

public abstract class BaseChatFragment extends Fragment {
    public abstract String getTitle();
    public abstract Object getAvatar();
    public abstract String getPageSubtitle();
    public abstract void onToolbarClicked();
    public abstract String getBareJid();
}
