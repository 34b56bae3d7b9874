package co.calvitro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * The app's SQLite store of contacts / chat rooms ("users") and their messages ("messages").
 * Columns follow ChatUser.toContentValues and ChatMessage.toContentValues.
 */
public class ChatsDb extends SQLiteOpenHelper {

	private static final String DB_NAME = "chats.db";
	private static final int DB_VERSION = 1;
	private static final String T_MSGS = "messages";
	private static final String T_USERS = "users";
	/** Messages per page returned by getMessages. */
	public static final int PAGE_SIZE = 20;

	private static ChatsDb instance;

	public static synchronized ChatsDb getInstance(Context context) {
		if (instance == null) {
			instance = new ChatsDb(context.getApplicationContext());
		}
		return instance;
	}

	private ChatsDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_MSGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, packet_id TEXT, body TEXT,"
				+ " subject TEXT, file_caption TEXT, file_duration INTEGER, file_local_path TEXT, file_name TEXT,"
				+ " file_size INTEGER, file_url TEXT, file_thumb TEXT, jid TEXT NOT NULL, resource TEXT,"
				+ " message_type INTEGER, message_status INTEGER, added INTEGER, message_category INTEGER)");
		db.execSQL("CREATE INDEX messages_jid ON " + T_MSGS + " (jid, added)");
		db.execSQL("CREATE INDEX messages_packet ON " + T_MSGS + " (packet_id)");
		db.execSQL("CREATE TABLE " + T_USERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uname TEXT, rname TEXT,"
				+ " user_group INTEGER DEFAULT 0, muc_type INTEGER DEFAULT 0, isopen INTEGER DEFAULT 0,"
				+ " jid TEXT NOT NULL UNIQUE, status_update TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + T_MSGS);
		db.execSQL("DROP TABLE IF EXISTS " + T_USERS);
		onCreate(db);
	}

	/** Column indexes of a messages cursor, as ChatMessage.fromCursorToChatMessage reads them. */
	public static class ChatMessageIndices {
		public final int databaseid, packet, body, jid, resource, type, status, added, message_category,
				fileurl, filecaption, fileduration, filelocal, filename, filesize, filethumb;

		public ChatMessageIndices(Cursor c) {
			databaseid = c.getColumnIndex("_id");
			packet = c.getColumnIndex("packet_id");
			body = c.getColumnIndex("body");
			jid = c.getColumnIndex("jid");
			resource = c.getColumnIndex("resource");
			type = c.getColumnIndex("message_type");
			status = c.getColumnIndex("message_status");
			added = c.getColumnIndex("added");
			message_category = c.getColumnIndex("message_category");
			fileurl = c.getColumnIndex("file_url");
			filecaption = c.getColumnIndex("file_caption");
			fileduration = c.getColumnIndex("file_duration");
			filelocal = c.getColumnIndex("file_local_path");
			filename = c.getColumnIndex("file_name");
			filesize = c.getColumnIndex("file_size");
			filethumb = c.getColumnIndex("file_thumb");
		}
	}

	/** Column indexes of a users cursor (with its last message), as ChatUser(Cursor, ...) reads them. */
	public static class ChatUserIndices {
		public final int username, real_name, user_group, jid, muc_role, isopen, lastMessage, lastMessageTime;

		public ChatUserIndices(Cursor c) {
			username = c.getColumnIndex("uname");
			real_name = c.getColumnIndex("rname");
			user_group = c.getColumnIndex("user_group");
			jid = c.getColumnIndex("jid");
			muc_role = c.getColumnIndex("muc_type");
			isopen = c.getColumnIndex("isopen");
			lastMessage = c.getColumnIndex("last_message");
			lastMessageTime = c.getColumnIndex("last_message_time");
		}
	}

	private ArrayList<ChatMessage> readMessages(Cursor c) {
		ArrayList<ChatMessage> list = new ArrayList<>(c.getCount());
		try {
			ChatMessageIndices index = new ChatMessageIndices(c);
			while (c.moveToNext()) {
				list.add(ChatMessage.fromCursorToChatMessage(c, index));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Stores a message and returns its row id. A message already stored for the same chat with the
	 * same stanza id (a resend, a room's history replayed on re-join) updates that row instead.
	 */
	public long addMessage(ChatMessage msg) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = msg.toContentValues();
		String packetId = values.getAsString("packet_id");
		String jid = values.getAsString("jid");
		if (jid == null) return -1;
		if (packetId != null) {
			Cursor c = db.query(T_MSGS, new String[] { "_id" }, "packet_id = ? AND jid = ?",
					new String[] { packetId, jid }, null, null, null, "1");
			try {
				if (c.moveToFirst()) {
					long id = c.getLong(0);
					db.update(T_MSGS, values, "_id = ?", new String[] { String.valueOf(id) });
					return id;
				}
			} finally {
				c.close();
			}
		}
		return db.insert(T_MSGS, null, values);
	}

	/** A page of older messages of a chat: skips the newest offset ones, returns the page oldest first. */
	public ArrayList<ChatMessage> getMessages(String jid, int offset) {
		Cursor c = getReadableDatabase().query(T_MSGS, null, "jid = ?", new String[] { jid }, null, null,
				"added DESC, _id DESC", Math.max(offset, 0) + "," + PAGE_SIZE);
		ArrayList<ChatMessage> list = readMessages(c);
		Collections.reverse(list);
		return list;
	}

	/** Every message of a chat that carries a file, oldest first. */
	public ArrayList<ChatMessage> getAllMediaMessages(String jid) {
		return readMessages(getReadableDatabase().query(T_MSGS, null, "jid = ? AND file_url IS NOT NULL",
				new String[] { jid }, null, null, "added ASC, _id ASC"));
	}

	/** Outgoing messages still sending, oldest first, by stanza id. */
	public LinkedHashMap<String, ChatMessage> getPendingMessagesMap() {
		ArrayList<ChatMessage> list = readMessages(getReadableDatabase().query(T_MSGS, null,
				"message_type = ? AND message_status = ?",
				new String[] { String.valueOf(ChatMessage.MessageTypes.OUTGOING),
						String.valueOf(ChatMessage.MessageStatus.SENDING) },
				null, null, "added ASC, _id ASC"));
		LinkedHashMap<String, ChatMessage> map = new LinkedHashMap<>();
		for (ChatMessage m : list) {
			map.put(m.message.getStanzaId(), m);
		}
		return map;
	}

	private int updateStatusByPacketId(String packetId, int status) {
		if (packetId == null) return 0;
		// Never moves a message back (delivered stays delivered when the server's ack comes late).
		SQLiteStatement st = getWritableDatabase().compileStatement("UPDATE " + T_MSGS
				+ " SET message_status = MAX(message_status, ?) WHERE packet_id = ? AND message_type = ?");
		try {
			st.bindLong(1, status);
			st.bindString(2, packetId);
			st.bindLong(3, ChatMessage.MessageTypes.OUTGOING);
			return st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/** Marks an outgoing message sent (the server acked it); returns the rows matched. */
	public int setMessageSentByPacketId(String packetId) {
		return updateStatusByPacketId(packetId, ChatMessage.MessageStatus.SENT);
	}

	/** Marks an outgoing message delivered (receipt, or a room's echo); returns the rows matched. */
	public int setMessageDeliveredByPacketId(String packetId) {
		return updateStatusByPacketId(packetId, ChatMessage.MessageStatus.DELIVERED);
	}

	private int updateMessage(ChatMessage msg, ContentValues values) {
		if (msg.databaseId > 0) {
			return getWritableDatabase().update(T_MSGS, values, "_id = ?", new String[] { String.valueOf(msg.databaseId) });
		}
		String packetId = msg.message.getStanzaId();
		return packetId == null ? 0 : getWritableDatabase().update(T_MSGS, values, "packet_id = ?", new String[] { packetId });
	}

	public int updateMessageStatus(ChatMessage msg) {
		ContentValues values = new ContentValues();
		values.put("message_status", msg.message_status);
		return updateMessage(msg, values);
	}

	/** Stores a message's body and file fields again (e.g. once an upload gave it its URL). */
	public int updateMessageBody(ChatMessage msg) {
		ContentValues values = msg.toContentValues();
		values.remove("added");
		values.remove("jid");
		values.remove("resource");
		return updateMessage(msg, values);
	}

	public int deleteMessage(ChatMessage msg) {
		if (msg.databaseId > 0) {
			return getWritableDatabase().delete(T_MSGS, "_id = ?", new String[] { String.valueOf(msg.databaseId) });
		}
		String packetId = msg.message.getStanzaId();
		return packetId == null ? 0 : getWritableDatabase().delete(T_MSGS, "packet_id = ?", new String[] { packetId });
	}

	public int deleteAllMessagesForUser(String jid) {
		return getWritableDatabase().delete(T_MSGS, "jid = ?", new String[] { jid });
	}

	/** Time (ms) of the newest stored message of a chat, null when there is none. */
	public Long getLastMessageTimeStamp(String jid) {
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(added) FROM " + T_MSGS + " WHERE jid = ?", new String[] { jid });
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/** Adds a contact or room, or updates it when its JID is already stored. */
	public long addUser(ChatUser user) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = user.toContentValues();
		if (db.update(T_USERS, values, "jid = ?", new String[] { user.bare_jid }) > 0) {
			Cursor c = db.query(T_USERS, new String[] { "_id" }, "jid = ?", new String[] { user.bare_jid }, null, null, null);
			try {
				return c.moveToFirst() ? c.getLong(0) : -1;
			} finally {
				c.close();
			}
		}
		return db.insert(T_USERS, null, values);
	}

	public int updateChatUser(ChatUser user) {
		return getWritableDatabase().update(T_USERS, user.toContentValues(), "jid = ?", new String[] { user.bare_jid });
	}

	/** Removes a contact and its conversation. */
	public int deleteUser(String jid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(T_MSGS, "jid = ?", new String[] { jid });
		return db.delete(T_USERS, "jid = ?", new String[] { jid });
	}

	public int setUserGroup(String jid, int group) {
		ContentValues values = new ContentValues();
		values.put("user_group", group);
		return getWritableDatabase().update(T_USERS, values, "jid = ?", new String[] { jid });
	}

	/** Every stored contact and room with its last message and that message's time, newest chat first. */
	public ArrayList<ChatUser> getChatUsers() {
		String last = "FROM " + T_MSGS + " m WHERE m.jid = u.jid ORDER BY m.added DESC, m._id DESC LIMIT 1";
		Cursor c = getReadableDatabase().rawQuery("SELECT u.*,"
				+ " (SELECT CASE WHEN m.file_url IS NOT NULL AND m.file_name IS NOT NULL THEN m.file_name ELSE m.body END "
				+ last + ") AS last_message,"
				+ " (SELECT m.added " + last + ") AS last_message_time"
				+ " FROM " + T_USERS + " u ORDER BY last_message_time DESC, u._id ASC", null);
		ArrayList<ChatUser> list = new ArrayList<>(c.getCount());
		try {
			ChatUserIndices index = new ChatUserIndices(c);
			while (c.moveToNext()) {
				list.add(new ChatUser(c, index));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private int setOpen(String whereClause, String[] args, boolean open) {
		ContentValues values = new ContentValues();
		values.put("isopen", open ? 1 : 0);
		return getWritableDatabase().update(T_USERS, values, whereClause, args);
	}

	public int openUserChat(String jid) {
		return setOpen("jid = ?", new String[] { jid }, true);
	}

	public int closeUserChat(String jid) {
		return setOpen("jid = ?", new String[] { jid }, false);
	}

	public int closeAllChats() {
		return setOpen(null, null, false);
	}
}
