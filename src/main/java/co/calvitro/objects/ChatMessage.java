package co.calvitro.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import co.calvitro.R;
import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Utils;
import co.calvitro.xep.FileExtension;

import com.melsalix.encodelib.HIPEncoder;
import com.smartanuj.imageutils.MediaFile;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.util.XmppStringUtils;

/**
 * Chat message wrapper.
 */
public class ChatMessage {

    public static final Pattern pat = Pattern.compile("(@\\w+)");
    public Message message;
    public Date date;
    public FileExtension file_extension;
    public int message_status;
    public int message_type;
    public long databaseId;
    public int message_category = -1;
    private String username;
    private long totalBytes;
    private long uploadedBytes;

    public ChatMessage(Message message) {
        this.message = message;
        date = new Date();
    }

    /**
     * Create a chat message.
     *
     * @param fromJid the jid of the message sender
     * @param toJid   the jid of the message recipient
     * @param text    the message body
     * @return the chat message
     */
    public static ChatMessage createChatMessage(String fromJid, String toJid, String text) {
        return createMessage(fromJid, toJid, text, Message.Type.chat);
    }

    /**
     * create a group chat message.
     *
     * @param fromJid the jid of the message sender
     * @param toJid   the jid of the message recipient
     * @param text    the message body
     * @return the chat message
     */
    public static ChatMessage createGroupChatMessage(String fromJid, String toJid, String text) {
        return createMessage(fromJid, toJid, text, Message.Type.groupchat);
    }

    /**
     * Create a chat message.
     *
     * @param fromJid     the jid of the message sender
     * @param toJid       the jid of the message recipient
     * @param text        the message body
     * @param messageType the type of message (chat, group chat)
     * @return the chat message
     */
    private static ChatMessage createMessage(
            String fromJid, String toJid, String text, Message.Type messageType) {

        Message msg = new Message();
        msg.setFrom(fromJid);
        msg.setTo(toJid);
        msg.setBody(text);
        msg.setType(messageType);

        ChatMessage chatMessage = new ChatMessage(msg);

        chatMessage.setMessageTypeOutgoing();
        return chatMessage;
    }

    /**
     * create a chat message object with file.
     */
    public static ChatMessage createFileMessage(File f, String fromJid, String toJid, Message.Type type) {

        Message msg = new Message();
        msg.setFrom(fromJid);
        msg.setTo(toJid);
        msg.setBody(null);

        // build the file extension.
        FileExtension file_extension = new FileExtension();
        String encodeName = f.getName();
        encodeName = HIPEncoder.decodeNameNewOnly(encodeName);
        file_extension.setName(encodeName);
        file_extension.setSize(f.length());
        file_extension.setLocal(f.getAbsolutePath());
        msg.setType(type);

        ChatMessage chatMessage = new ChatMessage(msg);
        chatMessage.file_extension = file_extension;
        chatMessage.setMessageTypeOutgoing();
        return chatMessage;
    }

    public void addFileToMessage(String filename, long length, String url) {
        // add file to message extension.
        file_extension = new FileExtension();
        file_extension.setName(filename);
        file_extension.setSize(length);
        file_extension.setUrl(url);
        message.addExtension(file_extension);

    }

    public String getFileDownloadUrl() {
        return message.getBody();
    }

    public void setMessageTypeIncoming() {
        this.message_type = MessageTypes.INCOMING;
    }

    /**
     * Set the type to outgoing.
     */
    public void setMessageTypeOutgoing() {
        this.message_type = MessageTypes.OUTGOING;
    }

    /**
     * Set the message status to sent.
     */
    public void setMessageStatusSent() {
        this.message_status = MessageStatus.SENT;
    }

    /**
     * Check if message status is delivered.
     */
    public boolean isMessageDelivered() {
        return this.message_status == MessageStatus.DELIVERED;
    }

    /**
     * Set the message status to file uploading.
     */
    public void setMessageStatusFileUploading() {
        this.message_status = MessageStatus.FILE_UPLOADING;
    }

    public void setMessageCategory(int category) {
        this.message_category = category;
    }

    /**
     * Set the message status to sending.
     */
    public void setMessageStatusSending() {
        this.message_status = MessageStatus.SENDING;
    }

    /**
     * Set the message status to delivered.
     */
    public void setMessageStatusDelivered() {
        this.message_status = MessageStatus.DELIVERED;
    }

    /**
     * Set the message status to failed.
     */
    public void setMessageStatusError() {
        this.message_status = MessageStatus.FAILED;
    }

    /**
     * Check if message status is uploading.
     */
    public boolean isMessageStatusFileUploading() {
        return (this.message_status == MessageStatus.FILE_UPLOADING);
    }

    /**
     * Check if the message type is group chat.
     *
     * @return true if the message type is group chat false otherwise
     */
    public boolean isMessageTypeGroupChat() {
        return this.message.getType() == Message.Type.groupchat;
    }

    public boolean isIncoming() {
        return this.message_type == MessageTypes.INCOMING;
    }

    public boolean isOutgoing() {
        return this.message_type == MessageTypes.OUTGOING;
    }

    /**
     * Check if the message type is chat.
     *
     * @return true if the message type is chat false otherwise
     */
    public boolean isMessageTypeChat() {
        return this.message.getType() == Message.Type.chat;
    }

    /**
     * Update the date.
     */
    public void updateDate() {
        this.date = new Date();
    }

    /**
     * Get the URL for the avatar of the message's user.
     *
     * @return the URL for the avatar of the message's user
     */
    public String getUserAvatarUrl() {
        return Utils.getUserAvatarUrl(getUsername());
    }

    /**
     * Get the username of the other party of the message.
     * <p/>
     * <p>The from Jid is used for incoming messages, the to Jid for outgoing ones. For MUC
     * messages, get the resource of that Jid. For normal 1:1 messages, get its local part.</p>
     *
     * @return the username, or an empty string if none was found
     */
    public String getUsername() {
        if (username == null) {
            String toParse;
            if (isIncoming()) {
                toParse = message.getFrom();
            } else {
                toParse = message.getTo();
            }
            username = isMucMessage()
                    ? XmppStringUtils.parseResource(toParse) : XmppStringUtils.parseLocalpart(toParse);
        }
        return username == null ? "" : username;
    }

    /**
     * Check if this message is a MUC message.
     *
     * @return true if the message is a MUC message false otherwise
     */
    private boolean isMucMessage() {
        return this.message.getType() == Message.Type.groupchat;
    }

    @Override
    public String toString() {
        return this.message.getStanzaId() + ":" + this.message.getFrom() + ":" + this.message.getTo()
                + ":" + this.message.getBody();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ChatMessage)
                && this.message.getStanzaId().equals(((ChatMessage) o).message.getStanzaId());
    }

    @Override
    public int hashCode() {
        return this.message.getStanzaId().hashCode();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("packet_id", message.getStanzaId());
        values.put("body", message.getBody());
        values.put("subject", message.getSubject());

        if (file_extension != null) {
            values.put("file_caption", file_extension.getCaption());
            values.put("file_duration", file_extension.getDuration());
            values.put("file_local_path", file_extension.getLocal());
            values.put("file_name", file_extension.getName());
            values.put("file_size", file_extension.getSize());
            values.put("file_url", file_extension.getUrl());
            values.put("file_thumb", file_extension.getThumbUrl());
        }

        String jid;
        String resource = null;
        if (this.message.getType() == Message.Type.chat) {
            if (this.message_type == MessageTypes.OUTGOING) {
                jid = message.getTo();
            } else {
                jid = message.getFrom();
            }
        } else if (this.message.getType() == Message.Type.groupchat) {
            if (this.message_type == ChatMessage.MessageTypes.OUTGOING) {
                if (message.getFrom() != null) {
                    resource = XmppStringUtils.parseLocalpart(message.getFrom());
                }
                jid = message.getTo();
            } else {
                resource = XmppStringUtils.parseResource(message.getFrom());
                jid = message.getFrom();
            }
        } else {
            resource = XmppStringUtils.parseResource(message.getFrom());
            jid = message.getFrom();
        }
        values.put("jid", XmppStringUtils.parseBareJid(jid));
        values.put("resource", resource);
        values.put("message_type", message_type);
        values.put("message_status", message_status);
        values.put("added", date.getTime());
        if (message_category == -1) {

            String category = message.getType().toString();
            switch (category) {
                case "headline":
                    message_category = MessageCategory.HEADLINE;
                    break;
                case "groupchat":
                    message_category = MessageCategory.GROUPCHAT;
                    break;
                case "chat":
                    message_category = MessageCategory.CHAT;
                    break;
            }
        }
        values.put("message_category", message_category);
        return values;
    }

    public static ChatMessage fromCursorToChatMessage(Cursor c, ChatsDb.ChatMessageIndices index) {
        Message message = new Message();

        message.setBody(c.getString(index.body));

        ChatMessage msg = new ChatMessage(message);
        msg.message_status = c.getInt(index.status);
        msg.message_type = c.getInt(index.type);
        msg.date = new Date(c.getLong(index.added));
        msg.databaseId = c.getInt(index.databaseid);

        msg.message.setType(c.getInt(index.message_category) == MessageCategory.CHAT ? Message.Type.chat : Message.Type.groupchat);
        msg.message_category = c.getInt(index.message_category);

        switch (msg.message_category) {

            case ChatMessage.MessageCategory.CHAT:
                msg.message.setType(Message.Type.chat);
                break;

            case ChatMessage.MessageCategory.GROUPCHAT:
                msg.message.setType(Message.Type.groupchat);
                break;

            case ChatMessage.MessageCategory.HEADLINE:
                msg.message.setType(Message.Type.headline);
                break;

            default:
                msg.message.setType(Message.Type.error);
                break;
        }

        String jid = c.getString(index.jid);

        if (msg.message.getType() == Message.Type.chat) {
            if (msg.message_type == MessageTypes.INCOMING) {
                msg.message.setFrom(jid);
            } else {
                msg.message.setTo(jid);
            }
        } else {
            String resource = c.getString(index.resource);
            if (msg.message_type == MessageTypes.INCOMING) {
                msg.message.setFrom(jid + "/" + resource);
                msg.message.setTo(jid + "/" + resource);
            } else {
                msg.message.setFrom(jid + "/" + resource);
                msg.message.setTo(jid);
            }
            msg.message.setFrom(jid + "/" + resource);
        }

        String stanzaId = c.getString(index.packet);
        if (stanzaId == null) {
            stanzaId = StringUtils.randomString(5);
        }
        msg.message.setStanzaId(stanzaId);

        String url = c.getString(index.fileurl);

        if (url != null || c.getString(index.filelocal) != null) {
            // add file to message extension.
            msg.file_extension = new FileExtension();
            msg.file_extension.setUrl(url);
            msg.file_extension.setCaption(c.getString(index.filecaption));
            msg.file_extension.setDuration(c.getInt(index.fileduration));
            msg.file_extension.setLocal(c.getString(index.filelocal));
            msg.file_extension.setName(c.getString(index.filename));
            msg.file_extension.setSize(c.getLong(index.filesize));
            msg.file_extension.setThumbUrl(c.getString(index.filethumb));
            msg.message.addExtension(msg.file_extension);
        }

        return msg;
    }

    public File getFile(File savePath) {
        File f = null;
        if (file_extension.getLocal() != null) {
            f = new File(file_extension.getLocal());
        }
        if (f == null || (!f.exists() && savePath != null)) {
            f = new File(savePath, String.valueOf(getFileDownloadUrl().hashCode()) + "-" + lastNameComponent(getFileName()));
        }

        return f;

    }

    private static String lastNameComponent(String name) {
        return name == null ? null : new File(name).getName();
    }

    public long getFilesize() {
        return file_extension != null ? file_extension.getSize() : 0;
    }

    public boolean isImageFile() {
        MediaFile.MediaFileType type = file_extension != null ? getFileType() : null;
        return (type != null && file_extension != null && MediaFile.isImageFileType(getFileType().fileType));
    }

    public boolean isUserBannedMessage() {
        return message_category == MessageCategory.SPECIAL_USERBANNED;
    }

    public boolean isHeadlineMessage() {
        return message_category == MessageCategory.HEADLINE;
    }

    public MediaFile.MediaFileType getFileType() {
        getFileName();
        MediaFile.MediaFileType type = MediaFile.getFileType(getFileName());
        if (type == null) {
            type = MediaFile.getFileType("image.jpg");
        }
        return type;
    }

    public String getThumbnailUri() {
        return hasRemoteUri() ? (file_extension.getThumbUrl() != null && file_extension.getThumbUrl().length() > 4 ? file_extension
                .getThumbUrl() : "http://uploads.example/xmpp/upload/thumbnail_v2.php?storage_key="
                + getStorageKey(file_extension.getUrl())) : getFile(null).toURI().toString();
    }

    private String getStorageKey(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public boolean isFileMessage() {
        return file_extension != null;
    }

    public boolean hasRemoteUri() {
        return file_extension != null && file_extension.getUrl() != null;
    }

    public String getFileName() {
        return file_extension.getName();
    }

    public void setHttpUrl(String url) {
        message.setBody(url);
        file_extension.setUrl(url);
        message.addExtension(file_extension);

    }

    public int getFileIcon() {
        MediaFile.MediaFileType type = getFileType();

        return (type != null && MediaFile.isImageFileType(type.fileType)) ? R.drawable.ic_image_dark
                : (type != null && MediaFile.isVideoFileType(type.fileType)) ? R.drawable.ic_action_video_dark
                : (type != null && MediaFile.isAudioFileType(type.fileType)) ? R.drawable.ic_action_music_dark
                : R.drawable.ic_action_attach_dark;
    }

    public String getFromUsername(String self_jid) {

        if (isMucMessage()) {
            self_jid = XmppStringUtils.parseResource(message.getFrom());
        } else {
            if (message.getFrom() != null) {
                self_jid = XmppStringUtils.parseLocalpart(message.getFrom());
            }
        }
        return self_jid;
    }

    public String getCaption() {
        return file_extension.getCaption();
    }

    public void setProgress(long totalBytes, long uploadedBytes) {
        this.totalBytes = totalBytes;
        this.uploadedBytes = uploadedBytes;
        Utils.log("ChatLog", "progress set:" + totalBytes + ":" + uploadedBytes);
    }

    public int getProgress() {
        int value = totalBytes == 0 ? 0 : (int) ((uploadedBytes * 100) / totalBytes);
        if (totalBytes != 0) {
            Utils.log("ChatLog", "getting progress:" + value);
        }
        return value;
    }

    public SpannableStringBuilder getMsgBody() {
        String text = message.getBody();

        SpannableStringBuilder finalStr;

        if (text == null) {
            finalStr = new SpannableStringBuilder("");
        } else {

            Matcher m = pat.matcher(text);
            finalStr = new SpannableStringBuilder(text);

            // highlight @mentions
            int color = (isIncoming()) ? 0xFF03A9F4 : 0xFFFFE57F;

            while (m.find()) {
                int start = m.start();
                int end = m.end();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                finalStr.setSpan(foregroundColorSpan, start, end, 0);
            }
        }

        return finalStr;
    }

    /**
     * Class for defining the possible message types.
     */
    public static class MessageTypes {

        /**
         * Indicates an incoming message.
         */
        public static final int INCOMING = 1;
        /**
         * Indicates an outgoing message.
         */
        public static final int OUTGOING = 2;
    }

    /**
     * Class for defining the possible message statuses.
     */
    public class MessageStatus {

        /**
         * The message is unread.
         */
        public static final int UNREAD = 16;
        /**
         * The message is read.
         */
        public static final int READ = 15;
        /**
         * Indicates the message status is delivered.
         */
        public static final int DELIVERED = 13;
        /**
         * Indicates the message status is sent.
         */
        public static final int SENT = 11;
        /**
         * Indicates the message is sending.
         */
        public static final int SENDING = 10;
        /**
         * Indicates the message status is uploading.
         */
        public static final int FILE_UPLOADING = 9;

        /**
         * Indicates the message status is downloading.
         */
        public static final int FILE_DOWNLOADING = 24;

        /**
         * Indicates the message send failed.
         */
        public static final int FAILED = 8;
    }

    public class MessageCategory {
        public static final int CHAT = 0;
        public static final int GROUPCHAT = 1;
        public static final int HEADLINE = 2;

        public static final int SPECIAL_USERBANNED = 3;
        public static final int SPECIAL_USERBANNED_INFO = 4;
    }
}
