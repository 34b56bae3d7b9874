/*
 * Binds an incoming image or video message: the relative date, with the sender's resource in group
 * chats, a squared thumbnail with a video or photo underlay, the avatar, and a caption or the file
 * name. Taps on the thumbnail and the avatar go to adapter listeners for this message.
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
import co.calvitro.ui.DrawableOverlayImageView;

import com.smartanuj.imageutils.MediaFile;

import java.util.ArrayList;

import org.jxmpp.util.XmppStringUtils;

public class ImageIncomingChatMessage extends BaseMessageViewHolder {
    TextView msg, date;
    DrawableOverlayImageView file_thumb;
    ImageView avatar_view;


    public ImageIncomingChatMessage(View v) {
        super(v);
        msg = (TextView) v.findViewById(R.id.textView1);
        date = (TextView) v.findViewById(R.id.textView2);
        file_thumb = (DrawableOverlayImageView) v.findViewById(R.id.file_thumb);
        // The custom image view shows thumbnails squared.
        file_thumb.setImageSquared(true);
        avatar_view = (ImageView) v.findViewById(R.id.user_avatar);
    }

    @Override
    public void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter) {
        final ChatMessage chatmsg = msgs.get(position);
        bindData(chatmsg, user, adapter);
    }

    public void bindData(ChatMessage chatmsg, final ChatUser user, final ChatAdapter adapter) {
        CharSequence d = DateUtils.getRelativeTimeSpanString(context, chatmsg.date.getTime(), false);
        if (user.isMUC()) {
            String s = d + " " + XmppStringUtils.parseResource(chatmsg.message.getFrom());
            date.setText(s);
        } else
            date.setText(d);

        MediaFile.MediaFileType type = chatmsg.getFileType();
        // Videos get the video overlay and underlay. Anything else, including a null type, gets
        // the photo underlay and the overlay removed, since a recycled holder may still carry one.
        if (type != null && MediaFile.isVideoFileType(type.fileType)) {
            file_thumb.setOverlayDrawable(R.drawable.ic_overlay_video_blue);
            file_thumb.setUnderlayDrawable(R.drawable.ic_underlay_video_dark);
        } else {
            file_thumb.setUnderlayDrawable(R.drawable.ic_underlay_photo_dark);
            file_thumb.removeOverlayDrawable();
        }

        // The thumbnail is requested only when the adapter's user, not the user passed in, is not
        // flagged as an incoming contact; otherwise no image is loaded here.
        if (!adapter.getUser().isUserIncomingContact()) {
            setImage(chatmsg.getThumbnailUri(), file_thumb);
        }
        if (!user.isMUC()) {
            setAvatar(user.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        } else {
            setAvatar(chatmsg.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        }

        // A caption is shown unless it is null or the literal text "null"; in those cases the file
        // name is used instead.
        if (chatmsg.getCaption() != null && !chatmsg.getCaption().equals("null"))
            msg.setText(chatmsg.getCaption());
        else
            msg.setText(chatmsg.getFileName());

        file_thumb.setOnClickListener(adapter.onClick(chatmsg));
        avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));
    }
}
