/*
 * Binds an incoming file message: the file icon and name, the relative date and the sender's
 * avatar. Taps on the name, the icon and the avatar go to adapter listeners for this message.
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

public class FileIncomingChatMessage extends BaseMessageViewHolder {
    TextView msg, date;
    ImageView file_thumb, avatar_view;


    public FileIncomingChatMessage(View v) {
        super(v);
        msg = (TextView) v.findViewById(R.id.textView1);
        date = (TextView) v.findViewById(R.id.textView2);
        file_thumb = (ImageView) v.findViewById(R.id.file_thumb);
        avatar_view = (ImageView) v.findViewById(R.id.user_avatar);
    }

    @Override
    public void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter) {
        final ChatMessage chatmsg = msgs.get(position);

        bindData(chatmsg, user, adapter);
    }

    public void bindData(ChatMessage chatmsg, final ChatUser user, final ChatAdapter adapter){
        // Relative time such as "5 minutes ago". In a group chat, the resource part of the
        // message's From address is appended, which in a multi-user chat room is the sender's
        // nickname.
        CharSequence d = DateUtils.getRelativeTimeSpanString(context, chatmsg.date.getTime(), false);

        if (user.isMUC()) {
            String s = d + " " + XmppStringUtils.parseResource(chatmsg.message.getFrom());
            date.setText(s);
        } else
            date.setText(d);
        file_thumb.setImageResource(chatmsg.getFileIcon());
        msg.setText(chatmsg.getFileName());

        file_thumb.setOnClickListener(adapter.onClick(chatmsg));
        // One-to-one chats show the chat partner's avatar; group chats show each message's own
        // sender avatar. Both use the single-user icon as the placeholder.
        if (!user.isMUC()) {
            setAvatar(user.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        } else {
            setAvatar(chatmsg.getUserAvatarUrl(), avatar_view, R.drawable.ic_drawer_single_user_chat);
        }
        avatar_view.setOnClickListener(adapter.onUserIconClick(chatmsg));

        msg.setOnClickListener(adapter.onClick(chatmsg));
        file_thumb.setOnClickListener(adapter.onClick(chatmsg));
    }
}
