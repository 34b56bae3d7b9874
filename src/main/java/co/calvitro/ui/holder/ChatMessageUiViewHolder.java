/*
 * Maps chat messages to row layouts and row layouts to view holders. getItemViewType picks a
 * layout resource id from the message's direction and content, and that id is used directly as the
 * RecyclerView view type. getViewHolder later inflates that same id and picks the matching holder
 * class, so a new row kind needs a case in both methods.
 */
package co.calvitro.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.calvitro.R;
import co.calvitro.objects.ChatMessage;

import com.smartanuj.imageutils.MediaFile;

public class ChatMessageUiViewHolder {
    public static BaseMessageViewHolder getViewHolder(LayoutInflater inflater, ViewGroup root, int viewType) {
        View v;
        BaseMessageViewHolder holder = null;
        // The view type is itself a layout id, so it is inflated directly; attachToRoot is false
        // because the RecyclerView adds the row itself.
        v = inflater.inflate(viewType, root, false);
        switch (viewType) {
            case R.layout.activity_chat_new_list_view_file_generic_incoming:
                holder = new FileIncomingChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_file_generic_outgoing:
                holder = new FileOutgoingChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_image_incoming:
                holder = new ImageIncomingChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_image_outgoing:
                holder = new ImageOutgoingChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_msg_incoming:
                holder = new PlainIncomingChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_msg_incoming_headline:
                holder = new HeadlineChatMessage(v);
                break;
            case R.layout.activity_chat_new_list_view_msg_incoming_hidden:
                holder = new IncomingHiddenChatMsg(v);
                break;
            case R.layout.activity_chat_new_list_view_msg_outgoing:
                holder = new PlainOutgoingChatMessage(v);
                break;
            // Any other layout id gets a SimpleViewHolder over the inflated view.
            default:
                holder = new SimpleViewHolder(v);
        }

        return holder;
    }

    public static int getItemViewType(ChatMessage msg){
        int layout = -1;
        switch(msg.message_type){
            // Incoming files use the image layout when the file type is an image or a video, and
            // the generic file layout otherwise, including when the type is null. Incoming text
            // uses the headline layout for headline or banned-user messages.
            case ChatMessage.MessageTypes.INCOMING:
                if(msg.isFileMessage()){
                    MediaFile.MediaFileType type = msg.getFileType();

                    layout = type!=null && (MediaFile.isImageFileType(type.fileType) || MediaFile.isVideoFileType(type.fileType)) ? R.layout.activity_chat_new_list_view_image_incoming: R.layout.activity_chat_new_list_view_file_generic_incoming;
                }else{
                    layout = msg.isHeadlineMessage() || msg.isUserBannedMessage() ? R.layout.activity_chat_new_list_view_msg_incoming_headline : R.layout.activity_chat_new_list_view_msg_incoming;
                }
                break;
            // Every other message type is treated as outgoing, with the same image/file split and
            // the plain outgoing text layout.
            default:
            if(msg.isFileMessage()){
                MediaFile.MediaFileType type = msg.getFileType();

                layout = type!=null && (MediaFile.isImageFileType(type.fileType) || MediaFile.isVideoFileType(type.fileType)) ? R.layout.activity_chat_new_list_view_image_outgoing: R.layout.activity_chat_new_list_view_file_generic_outgoing;
            }else{
                layout = R.layout.activity_chat_new_list_view_msg_outgoing;
            }
        }

        return layout;
    }
}
