/*
 * Binds an incoming message row with its relative time, the sender nickname in group chats, the
 * body, an avatar and click handlers built by the adapter. The list overload reads the message at
 * the given position and always passes false for both hide flags. Avatar or date hiding therefore
 * happens only when the five-argument overload is called directly.
 */
package co.calvitro.ui.holder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

import org.jxmpp.util.XmppStringUtils;

public class PlainIncomingChatMessage
extends BaseMessageViewHolder{

	View v;
	TextView msg;
	TextView date;
	ImageView avatar_view;
	
	public PlainIncomingChatMessage(View v) {
		super(v);
		this.v = v;
		msg = (TextView) v.findViewById(R.id.textView1);
		date = (TextView) v.findViewById(R.id.textView2);
		avatar_view = (ImageView) v.findViewById(R.id.user_avatar);
	}
	
    public void bindData(ArrayList<ChatMessage> msgs, int position, ChatUser user, ChatAdapter adapter) {
        ChatMessage chatmsg = msgs.get(position);
        boolean doHide = false;
        boolean hideDate = false;
        this.bindData(chatmsg, user, adapter, doHide,hideDate);
    }
    
    public void bindData(ChatMessage chatmsg, ChatUser user, ChatAdapter adapter, boolean doHide,boolean hideDate) {
    	// The time is relative to now and has no preposition, for example "5 minutes ago". A group
    	// chat appends a space and the part after the '/' of the sender's full JID, which is the
    	// occupant nickname.
    	CharSequence d = DateUtils.getRelativeTimeSpanString(this.context,chatmsg.date.getTime(),false);
        if(user.isMUC()) {
        	String s = d+" "+XmppStringUtils.parseResource(chatmsg.message.getFrom());
        	date.setText(s);
        } else {
        	date.setText(d);
        }
        msg.setText(chatmsg.getMsgBody());
    	// Hiding the avatar sets the row's top padding to zero; hiding the date further down sets
    	// the bottom padding to zero.
    	if(doHide) {
    		avatar_view.setVisibility(View.INVISIBLE);
    		v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
    	} else {
    		avatar_view.setVisibility(View.VISIBLE);
    	}
    	
        if(hideDate) {
    		date.setVisibility(View.GONE);
    		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),0);
    	} else {
    		date.setVisibility(View.VISIBLE);
    	}
        // One-to-one chats use the partner's avatar URL, and group chats use the URL carried by
        // each message, so each row shows its own sender.
        if(!user.isMUC()) {
        	setAvatar(user.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        } else {
        	setAvatar(chatmsg.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        }
        msg.setOnClickListener(adapter.onClick(chatmsg));
        avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));
    }
}
