/*
 * Callback contract for chat-connection events: connection state, roster and presence changes,
 * user add/update/remove, one-to-one and group messages through their sending, sent, delivered,
 * failed and deleted stages, blocked-user lists, upload progress, and room joins, leaves and bans.
 * Sent and delivered events carry only a message ID, while the other message events pass the full
 * ChatMessage.
 */
package co.calvitro.services;

import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

public interface XMPPListener {

	public void onConnected();
	public void onConnecting();
	public void onConnectionError();
	public void onUserAdded(ChatUser user);
	public void onUserUpdated(ChatUser user);
	public void onUserRemoved(String user);
	public void onChatMessage(ChatMessage msg);
	public void onGroupChatMessage(ChatMessage msg);
	public void onUserPresenceChanged(final String user);
	public void onOldMessagesLoaded(String user, ArrayList<ChatMessage> msgs);
	public void onChatMessageSending(ChatMessage msg);
	public void onChatMessageSent(String msgID);
	public void onChatMessageDelivered(String msgId);
	public void onChatMessageFailed(ChatMessage msgFailed);
	public void onChatMessageDeleted(ChatMessage msg);
	public void rosterEntryAdded(String entry);
	public void rosterEntryDeleted(String entry);
	public void onListBlockedUsers(ArrayList<String> users);
	public void onChatMessageUploadProgress(ChatMessage msg, long bytesTotal, long bytesSent);
	public void onUserBannedFromMuc(ChatMessage msg, ChatUser user);
	public void onRoomJoined(String room);
	public void onRoomLeft(String room);
}
