/*
 * Adapts one conversation's messages to a RecyclerView, with earlier history prepended through
 * addPastMessages and new messages appended through addMessage. When there are no messages it
 * shows a single warning row instead. Binding position 5 asks the activity for older messages, and
 * the caller controls that paging through setOldMessagesLoading and setEndOfDataReached. Delivery
 * updates find rows by stanza id and re-bind them. Tapping a message or a user icon opens a dialog
 * of string-resource options, which are handled here, by the activity or by the
 * OnChatMessageClickListener.
 */
package co.calvitro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.calvitro.ChatActivity;
import co.calvitro.R;
import co.calvitro.ViewFilesActivity;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Utils;
import co.calvitro.fragments.ChatViewFragment;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.objects.MaterialColorGroup;
import co.calvitro.ui.holder.BaseMessageViewHolder;
import co.calvitro.ui.holder.ChatMessageUiViewHolder;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * Used only to start the file viewer, so setFragment must be called before a file message can
	 * be tapped.
	 */
	ChatViewFragment fragment;
	ChatActivity activity;
	PrefManager prefs;
	/**
	 * Index in this list equals adapter position whenever it is non-empty; addPastMessages may
	 * replace it with the caller's own list.
	 */
	private ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
	private ChatUser user;
	private LayoutInflater inflater;
	private String pageTitle;
	/**
	 * The first flag stops a second older-history request while one is pending; the second stops
	 * all further requests.
	 */
	private boolean isOldMessagesLoading, isTopOfDataReached;
	/**
	 * Set only when colorful users are enabled; otherwise they stay 0.
	 */
	private int bgColor, radius, padding;
	OnChatMessageClickListener listener;

	String selfJid;

	public ChatAdapter(ChatActivity activity, ChatUser remoteUser, OnChatMessageClickListener listener) {
		this.activity = activity;
		this.listener = listener;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.user = remoteUser;
		this.prefs = PrefManager.getInstance(activity);
		this.pageTitle = remoteUser.getDisplayName();
		if(!prefs.isDisabledColorfulUsers()) {
			MaterialColorGroup group = MaterialColorGroup.getGroup(user.bare_jid);
			bgColor = activity.getResources().getColor(group.textbackground);
			radius = Utils.calculateSpToPixel(activity, 16f);
			padding = Utils.calculateDpToPixel(activity, 8f);
		}
		selfJid = this.prefs.getSelfJid();
	}

	public Drawable getDrawable() {
		// Returns null while colorful users are disabled; the preference is read again on each
		// call.
		return prefs.isDisabledColorfulUsers() ? null : Utils.getButtonDrawable(activity, bgColor, radius, padding);
	}

	public int bgColor() {
		return bgColor;
	}
	
	public String getPageTitle(){
		return pageTitle;
	}
	
	public void setOldMessagesLoading(boolean what){
		isOldMessagesLoading = what;
	}

	/**
	 * Marks the matching message delivered and re-binds its row; returns false when no message
	 * has this stanza id.
	 */
	public boolean onChatMessageDelivered(String stanzaId) {
		// Linear scan that updates only the first message with this stanza id, in place.
		int size = msgs.size();
		boolean done = false;
		for(int i = 0; i < size; ++i) {
			if(msgs.get(i).message.getStanzaId().equals(stanzaId)) {
				msgs.get(i).setMessageStatusDelivered();
				notifyItemChanged(i);
				done = true;
				break;
			}
		}
		return done;
	}

	public boolean onChatMessageSent(String stanzaId) {
		int size = msgs.size();
		boolean done = false;
		for(int i = 0; i < size; ++i) {
			ChatMessage chatmsg = msgs.get(i);
			// Skipping delivered messages keeps a late sent acknowledgement from downgrading a
			// delivered status.
			if(chatmsg.message.getStanzaId().equals(stanzaId) && !chatmsg.isMessageDelivered()) {
				chatmsg.setMessageStatusSent();
				notifyItemChanged(i);
				done = true;
				break;
			}
		}
		return done;
	}

	/**
	 * Matches by the stanza id of the given message, not by object identity, and reports nothing
	 * when there is no match.
	 */
	public void onChatMessageFailed(ChatMessage msg) {
		int size = msgs.size();
		for(int i = 0; i < size; ++i) {
			ChatMessage chatmsg = msgs.get(i);
			if(chatmsg.message.getStanzaId().equals(msg.message.getStanzaId())) {
				chatmsg.setMessageStatusError();
				notifyItemChanged(i);
				break;
			}
		}
	}

	public boolean isOldMessagesLoading(){
		return isOldMessagesLoading;
	}
	
	public String getPageSubtitle() {
		// A negative value gives no subtitle. For a group chat any other value is shown as a user
		// count, so 3 gives "3 users online". For a one-to-one chat, 0 means online and other
		// values are shown as relative time.
		long val = activity.getLastActivity(user.bare_jid);
		if(val < 0) return null;
		else if(val >= 0 && isMUC()) return val + " users online";
		else if(val == 0) return "online";
		else return "last seen " + (String)DateUtils.getRelativeTimeSpanString(val, System.currentTimeMillis(), 0L);
	}
	
	public ChatUser getUser(){
		return user;
	}
	
	public void setEndOfDataReached(){
		isTopOfDataReached = true;
	}
	
	public boolean isEndOfTopDataReached(){
		return isTopOfDataReached;
	}
	
	public String getToJid(){
		return user.bare_jid;
	}
	
	public boolean isMUC(){
		return user.isMUC();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two adapters are equal when they point at the same remote bare jid, whatever their
		// messages.
		return (obj instanceof ChatAdapter) && TextUtils.equals(((ChatAdapter)obj).user.bare_jid, user.bare_jid);
	}
	
	public void addMessage(ChatMessage msg){
		msgs.add(msg);
		// When the first message arrives it takes the warning row's position 0, so the count stays
		// 1 and a full refresh is used instead of an insert.
		if(msgs.size() == 1) notifyDataSetChanged();
		else notifyItemInserted(msgs.size() - 1);
		// Re-binds the row that was last before this one.
		if(msgs.size() > 1) notifyItemChanged(msgs.size() - 2);
	}
	
	public void deleteMessage(ChatMessage msg){
		// Finding the message depends on ChatMessage.equals.
		int index = msgs.indexOf(msg);
		if(index > -1) {
			msgs.remove(index);
			notifyItemRemoved(index);
		}
	}
	
	public void deleteMessage(long databaseId){
		// Removes only the first message with this database id; an unknown id changes nothing.
		int i = 0, indexToRemove = -1, size = msgs.size();
		while(i < size){
			if(msgs.get(i).databaseId == databaseId) {
				indexToRemove = i;
				break;
			}
			i++;
		}
		if(indexToRemove > -1){
			msgs.remove(indexToRemove);
			notifyItemRemoved(indexToRemove);
		}
	}

	public void deleteAllMessages() {
		msgs.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the stored element that equals msg with the given instance and re-binds its row.
	 */
	public void updateMessage(ChatMessage msg) {
		int index = msgs.indexOf(msg);
		if(index > -1){
			msgs.set(index, msg);
			notifyItemChanged(index);
		}
	}
	
	public void addPastMessages(ArrayList<ChatMessage> messages) { 
		// An empty adapter adopts the given list itself, so later changes here also change the
		// caller's list. Otherwise the messages are prepended: with 20 loaded and 15 added,
		// positions 0 to 14 are new and the old rows move to 15 to 34.
		if(msgs == null || msgs.size() == 0) {
			msgs = messages;
			notifyDataSetChanged(); 
		} else {
			msgs.addAll(0, messages);
			notifyItemRangeInserted(0, messages.size());
		}
	}
	
	public ArrayList<ChatMessage> getMessages(){
		return msgs;
	}
	
	/**
	 * Counts real messages only, without the warning row, and serves as the offset for the
	 * older-history request.
	 */
	public int getLoadedMessagesCount(){
		return msgs != null ? msgs.size() : 0;
	}

	@Override
	public int getItemCount() {
		// Returns 1 when empty so the warning row can be shown.
		return msgs != null && msgs.size() > 0 ? msgs.size() : 1;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so every id shifts when history is prepended.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// When empty, the warning layout's resource id also serves as its view type; otherwise the
		// holder class chooses a type per message.
		return msgs != null && msgs.size() != 0 ? ChatMessageUiViewHolder.getItemViewType(msgs.get(position)) : R.layout.activity_chat_new_viewpager_pager_be_nice_warning;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return ChatMessageUiViewHolder.getViewHolder(inflater, parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Request older messages once the list is scrolled close to its top
		if(!isTopOfDataReached && !isOldMessagesLoading && position == 5) {
			setOldMessagesLoading(true); 
			// The loading flag is set before the request so that re-binding position 5 cannot
			// request again; it stays set until setOldMessagesLoading(false) is called.
			activity.getOldMessages(getToJid(), getLoadedMessagesCount());
		}

		((BaseMessageViewHolder)holder).bindData(msgs, position, user, this);
	}

	/**
	 * Messages with a remote URI open the file viewer. Other incoming messages get profile, chat,
	 * reply, delete and copy options, and group moderators also get kick. Outgoing messages get
	 * resend only when their status is FAILED.
	 */
	public View.OnClickListener onClick(final ChatMessage msg) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(msg.hasRemoteUri()) {
					Intent i = new Intent(activity, ViewFilesActivity.class);
					i.putExtra("jid", getToJid());
					i.putExtra("start", msg.getFileDownloadUrl());
					i.putExtra("databaseId", msg.databaseId);
					fragment.startActivityForResult(i, ChatViewFragment.VIEW_FILES);
				} else if(msg.message_type == ChatMessage.MessageTypes.INCOMING) {
					if(msg.isMessageTypeGroupChat()) {
						// In a group chat, an incoming message whose sender address equals the own
						// jid is treated like one's own message.
						if(msg.message.getFrom().equals(selfJid)) {
							constructPopupMenu(v, ChatAdapter.this, msg, R.string.resend_message, R.string.delete_message);
						} else {
							if(getUser().canModerateChat()) {
								constructPopupMenu(v, ChatAdapter.this, msg, R.string.view_profile, R.string.start_private_chat, R.string.reply, R.string.delete_message, R.string.copy_message, R.string.kick_user_out);	
							} else {
								constructPopupMenu(v, ChatAdapter.this, msg, R.string.view_profile, R.string.start_private_chat, R.string.reply, R.string.delete_message, R.string.copy_message);	
							}
						}
					} else {
						constructPopupMenu(v, ChatAdapter.this, msg, R.string.view_profile, R.string.start_private_chat, R.string.reply, R.string.delete_message, R.string.copy_message);
					}
				} else {
					switch(msg.message_status) {
					case ChatMessage.MessageStatus.FAILED:
						constructPopupMenu(v, ChatAdapter.this, msg, R.string.resend_message, R.string.delete_message, R.string.copy_message);
						break;
					default:
						constructPopupMenu(v, ChatAdapter.this, msg, R.string.delete_message, R.string.copy_message);
						break;
					}
				}
				return;
			}
		};
	}

	/**
	 * Only group chats react to icon taps; both branches offer the same two options.
	 */
	public View.OnClickListener onUserIconClick(final ChatMessage msg) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(user.isMUC()) {
					if(user.canModerateChat()) {
						constructPopupMenu(v, ChatAdapter.this, msg, R.string.start_private_chat, R.string.view_profile);
					} else {
						constructPopupMenu(v, ChatAdapter.this, msg, R.string.start_private_chat, R.string.view_profile);
					}
				}
			}
		};
	}
	
	public void setFragment(ChatViewFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Each item is a string resource id that serves as both the label and the action key, and the
	 * chosen index maps back through items. An id that no case handles does nothing.
	 */
	public void constructPopupMenu(View v, final ChatAdapter adapter, final ChatMessage msg, final int ...items) {
		CharSequence[] opts = new CharSequence[items.length];
		for(int i=0;i<opts.length;i++) opts[i] = activity.getString(items[i]);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(items[which]) {
				case R.string.copy_message:
					Utils.copyText(activity, msg);
					break;
				case R.string.delete_message:
					deleteMessage(adapter, msg);
					break;
				case R.string.view_profile:
					listener.onViewProfile(msg);
					break;
				case R.string.reply:
					listener.onReply(adapter, msg);
					break;
				case R.string.start_private_chat:
					listener.onStartPrivateChat(msg);
					break;
				case R.string.resend_message:
					resendMessage(adapter, msg);
					break;
				case R.string.kick_user_out:
					activity.kickParticipant(user, msg);
					break;
				}
			}
		};
		
		new AlertDialog.Builder(activity).setItems(opts, dialogListener).setTitle("Message Options").create().show();
	}

	/**
	 * The failed message is removed first and then sent again. Files without a remote URI go
	 * through sendFile, and everything else goes through sendChatMessage.
	 */
	private void resendMessage(ChatAdapter adapter, ChatMessage msg) {
		deleteMessage(adapter, msg);
		if(msg.isFileMessage() && !msg.hasRemoteUri()) activity.sendFile(msg);
		else activity.sendChatMessage(user, msg);
	}

	/**
	 * Removes the message from the given adapter's list and through the activity.
	 */
	private void deleteMessage(ChatAdapter adapter, ChatMessage msg) {
		adapter.deleteMessage(msg); 
		activity.deleteMessage(msg);
	}

	/**
	 * Receives the menu actions that the adapter does not handle itself.
	 */
	public interface OnChatMessageClickListener {
		void onViewProfile(ChatMessage msg);
		void onStartPrivateChat(ChatMessage msg);
		void onReply(ChatAdapter adapter, ChatMessage msg);
	}
}
