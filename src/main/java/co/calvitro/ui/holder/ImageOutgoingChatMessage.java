/*
 * Binds an outgoing image or video message: the relative date, a squared thumbnail with light
 * video or photo underlays, the adapter's colours, a caption or the file name, and a status icon
 * with the upload percentage. The message is also stored as a tag on the thumbnail, and taps on
 * the thumbnail go to the adapter's click listener for this message.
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
import co.calvitro.ui.DrawableOverlayImageView;

import com.melsalix.utils.loader.ImageLoader;
import com.smartanuj.imageutils.MediaFile;

import java.util.ArrayList;

public class ImageOutgoingChatMessage extends BaseMessageViewHolder {
    TextView msg, date, progress;
    ImageView msg_status;
    DrawableOverlayImageView file_thumb;

    public ImageOutgoingChatMessage(View v) {
        super(v);
        msg = (TextView) v.findViewById(R.id.textView1);
        date = (TextView) v.findViewById(R.id.textView2);
        msg_status = (ImageView) v.findViewById(R.id.imageView1);
        file_thumb = (DrawableOverlayImageView) v.findViewById(R.id.file_thumb);
        file_thumb.setImageSquared(true);
        progress = (TextView) v.findViewById(R.id.textView3);
    }

    @Override
    public void bindData(ArrayList<ChatMessage> msgs, final int position, final ChatUser user, final ChatAdapter adapter) {
        final ChatMessage chatmsg = msgs.get(position);

        bindData(chatmsg, user, adapter);
    }

    public void bindData(ChatMessage chatmsg, final ChatUser user, final ChatAdapter adapter) {
        CharSequence d = DateUtils.getRelativeTimeSpanString(context, chatmsg.date.getTime(), false);
        date.setText(d);
        // The thumbnail URI is handed to both ImageLoader and Picasso's setImage for the same
        // view.
        ImageLoader.getInstance(context).DisplayImage(chatmsg.getThumbnailUri(), file_thumb);
        setImage(chatmsg.getThumbnailUri(), file_thumb);

        MediaFile.MediaFileType type = chatmsg.getFileType();
        // Videos get the overlay and the light video underlay. Other types, or a null type, get
        // the light photo underlay and lose any overlay left over from a recycled row.
        if (type != null && MediaFile.isVideoFileType(type.fileType)) {
            file_thumb.setOverlayDrawable(R.drawable.ic_overlay_video_blue);
            file_thumb.setUnderlayDrawable(R.drawable.ic_underlay_video_light);
        } else {
            file_thumb.setUnderlayDrawable(R.drawable.ic_underlay_photo_light);
            file_thumb.removeOverlayDrawable();
        }

        Drawable draw = adapter.getDrawable();
        if (draw != null)
            msg.setBackgroundDrawable(draw);

        // The caption and the thumbnail share the adapter's background colour.
        msg.setBackgroundColor(adapter.bgColor());
        file_thumb.setBackgroundColor(adapter.bgColor());
        // Stored under R.id.button2, so code holding only the thumbnail view can fetch this
        // message with getTag.
        file_thumb.setTag(R.id.button2, chatmsg);

        // Unlike the incoming row, an empty caption falls back to the file name here, while the
        // text "null" is shown as it is.
        if (chatmsg.getCaption() != null && !chatmsg.getCaption().equals(""))
            msg.setText(chatmsg.getCaption());
        else
            msg.setText(chatmsg.getFileName());

        // Reset to visible because the default branch below hides it on a recycled holder.
        msg_status.setVisibility(View.VISIBLE);
        // Same status mapping as outgoing file rows: the progress text appears only during
        // FILE_UPLOADING, for example "73%", and unknown statuses hide both the icon and the
        // progress.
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

        file_thumb.setOnClickListener(adapter.onClick(chatmsg));
    }
}
