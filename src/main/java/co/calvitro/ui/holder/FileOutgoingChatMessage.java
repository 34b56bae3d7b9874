/*
 * Binds an outgoing file message: the file icon, name and relative date, an optional bubble
 * background from the adapter, and a status icon plus upload percentage taken from the message
 * status. Taps on the name and the icon go to the adapter's click listener for this message.
 */
package co.calvitro.ui.holder;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

public class FileOutgoingChatMessage extends BaseMessageViewHolder {
    TextView msg, date, progress;
    ImageView msg_status, file_thumb;

    public FileOutgoingChatMessage(View v) {
        super(v);
        msg = (TextView) v.findViewById(R.id.textView1);
        date = (TextView) v.findViewById(R.id.textView2);
        msg_status = (ImageView) v.findViewById(R.id.imageView1);
        file_thumb = (ImageView) v.findViewById(R.id.file_thumb);
        progress = (TextView) v.findViewById(R.id.textView3);
    }

    @Override
    public void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter) {
        final ChatMessage chatmsg = msgs.get(position);

        bindData(chatmsg, user, adapter);
    }

    public void bindData(ChatMessage chatmsg, final ChatUser user, final ChatAdapter adapter) {
        // Outgoing rows show only the relative time, with no sender name.
        CharSequence d = DateUtils.getRelativeTimeSpanString(context, chatmsg.date.getTime(), false);
        date.setText(d);
        file_thumb.setImageResource(chatmsg.getFileIcon());
        msg.setText(chatmsg.getFileName());
        // Made visible first because a recycled holder may have hidden it in the default branch
        // below.
        msg_status.setVisibility(View.VISIBLE);
        Drawable draw = adapter.getDrawable();
        // Without an adapter drawable, the name keeps the background it already has.
        if (draw != null)
            msg.setBackgroundDrawable(draw);

        // Each known status sets its icon. Only FILE_UPLOADING shows the progress text, so a
        // progress of 42 becomes "42%". Any other status hides both the icon and the progress.
        switch (chatmsg.message_status) {
            case ChatMessage.MessageStatus.FAILED:
                msg_status.setImageResource(R.drawable.ic_msg_error);
                progress.setVisibility(View.GONE);
                break;
            case ChatMessage.MessageStatus.FILE_UPLOADING:
                msg_status.setImageResource(R.drawable.ic_msg_sending);

                progress.setVisibility(View.VISIBLE);
                progress.setText(chatmsg.getProgress() + "%");
                break;
            case ChatMessage.MessageStatus.SENT:
                msg_status.setImageResource(R.drawable.ic_msg_sent);
                progress.setVisibility(View.GONE);
                break;

            case ChatMessage.MessageStatus.SENDING:
                msg_status.setImageResource(R.drawable.ic_msg_sending);
                progress.setVisibility(View.GONE);
                break;
            case ChatMessage.MessageStatus.DELIVERED:
                msg_status.setImageResource(R.drawable.ic_msg_delivered);
                progress.setVisibility(View.GONE);
                break;

            default:
                msg_status.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
        }
        // Listeners are set on every bind, so a recycled holder always targets the current
        // message.
        msg.setOnClickListener(adapter.onClick(chatmsg));
        file_thumb.setOnClickListener(adapter.onClick(chatmsg));
    }
}
