/*
 * Checks that a ChatMessage survives the ChatsDb round trip for each message kind. roundTrip
 * stores a message, keeps the database id it was given, and reads the chat back by the jid column
 * from toContentValues. It then compares stanza id, body, type, direction, status, date and
 * username. The tests also check the content values directly: the jid column is always the chat's
 * bare JID, the resource column carries the occupant nickname, and the category is 0 for chat, 1
 * for groupchat and 2 for headline.
 */
package co.calvitro.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import co.calvitro.AppTestBase;
import co.calvitro.database.ChatsDb;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ChatMessageTest extends AppTestBase {

	private static final String ME = "me@chatserver.example", BOB = "bob@chatserver.example",
			ROOM = "lounge@conference.chatserver.example";

	private ChatMessage roundTrip(ChatMessage m) {
		ChatsDb db = ChatsDb.getInstance(app);
		// The id from addMessage is stored on the message, because the read-back is matched by it.
		m.databaseId = db.addMessage(m);
		String jid = m.toContentValues().getAsString("jid");
		ChatMessage back = null;
		// The message must be among what getMessages returns for this jid with 0 as its second
		// argument, or back stays null.
		for (ChatMessage s : db.getMessages(jid, 0))
			if (s.databaseId == m.databaseId) back = s;
		assertEquals(m.message.getStanzaId(), back.message.getStanzaId());
		assertEquals(m.message.getBody(), back.message.getBody());
		assertEquals(m.message.getType(), back.message.getType());
		assertEquals(m.message_type, back.message_type);
		assertEquals(m.message_status, back.message_status);
		assertEquals(m.date, back.date);
		assertEquals(m.getUsername(), back.getUsername());
		return back;
	}

	/** Each category and direction is stored under the chat's bare JID and read back addressed the same way. */
	@Test
	public void textMessagesRoundTripPerCategoryAndDirection() {
		// The sender's /phone resource must not reach the row. An outgoing one-to-one message has
		// no resource column, and its jid is the recipient.
		ChatMessage chatOut = ChatMessage.createChatMessage(ME + "/phone", BOB, "hi @bob");
		chatOut.setMessageStatusSending();
		ContentValues v = chatOut.toContentValues();
		assertEquals(BOB, v.getAsString("jid"));
		assertNull(v.getAsString("resource"));
		assertEquals(0, (int) v.getAsInteger("message_category"));
		assertEquals(BOB, roundTrip(chatOut).message.getTo());

		Message in = new Message(ME, "yo");
		in.setFrom(BOB + "/laptop");
		in.setType(Message.Type.chat);
		ChatMessage chatIn = new ChatMessage(in);
		chatIn.setMessageTypeIncoming();
		chatIn.message_status = ChatMessage.MessageStatus.UNREAD;
		assertEquals(BOB, chatIn.toContentValues().getAsString("jid"));
		ChatMessage chatInBack = roundTrip(chatIn);
		// Read back, the sender comes out as the bare JID, without the /laptop resource.
		assertEquals(BOB, chatInBack.message.getFrom());
		assertEquals("bob", chatInBack.getUsername());

		Message gin = new Message(ME, "hello room");
		gin.setFrom(ROOM + "/alice");
		gin.setType(Message.Type.groupchat);
		ChatMessage groupIn = new ChatMessage(gin);
		groupIn.setMessageTypeIncoming();
		v = groupIn.toContentValues();
		assertEquals(ROOM, v.getAsString("jid"));
		// For groupchat, the occupant nickname after the slash goes into the resource column, and
		// the room's bare JID goes into jid.
		assertEquals("alice", v.getAsString("resource"));
		assertEquals(1, (int) v.getAsInteger("message_category"));
		ChatMessage groupInBack = roundTrip(groupIn);
		assertEquals(ROOM + "/alice", groupInBack.message.getFrom());
		assertEquals("alice", groupInBack.getFromUsername(ME));

		ChatMessage groupOut = ChatMessage.createGroupChatMessage(ME, ROOM, "hi all");
		groupOut.setMessageStatusSent();
		v = groupOut.toContentValues();
		assertEquals(ROOM, v.getAsString("jid"));
		// An outgoing group message stores the app user's local part "me" as its resource.
		assertEquals("me", v.getAsString("resource"));
		// Read back it still goes to the room itself, as a resend must.
		assertEquals(ROOM, roundTrip(groupOut).message.getTo());

		Message head = new Message(ME, "server notice");
		head.setFrom("news@chatserver.example/bot");
		head.setType(Message.Type.headline);
		ChatMessage headline = new ChatMessage(head);
		headline.setMessageTypeIncoming();
		assertEquals(2, (int) headline.toContentValues().getAsInteger("message_category"));
		assertEquals(true, roundTrip(headline).isHeadlineMessage());
		assertEquals(false, headline.isImageFile());

		// the same stanza read again is the same message, also in a hash set
		ChatMessage again = null;
		for (ChatMessage s : ChatsDb.getInstance(app).getMessages(BOB, 0))
			if (s.databaseId == chatOut.databaseId) again = s;
		assertEquals(chatOut, again);
		// hashCode must agree too, so both reads of one stanza collapse to one entry in a hash
		// set.
		assertEquals(chatOut.hashCode(), again.hashCode());
	}

	/** A file message keeps its file fields (name decoded from the stored file name, size, caption, url) through the database. */
	@Test
	public void fileMessagesRoundTripWithTheirFileFields() throws Exception {
		// The file on disk is named with HIPEncoder's encoded form of "holiday pic.jpg". Writing
		// 1234 zero bytes fixes the size the round trip must keep.
		File f = new File(app.getCacheDir(), com.melsalix.encodelib.HIPEncoder.encodeName("holiday pic.jpg"));
		java.nio.file.Files.write(f.toPath(), new byte[1234]);
		ChatMessage out = ChatMessage.createFileMessage(f, ME, BOB, Message.Type.chat);
		assertEquals("holiday pic.jpg", out.getFileName());
		out.setMessageStatusFileUploading();
		out.file_extension.setCaption("beach");
		out.setHttpUrl("http://uploads.example/xmpp/upload/abc123");
		ChatMessage back = roundTrip(out);
		assertEquals("holiday pic.jpg", back.getFileName());
		assertEquals(1234, back.getFilesize());
		assertEquals("beach", back.getCaption());
		assertEquals(f.getAbsolutePath(), back.file_extension.getLocal());
		assertEquals(true, back.isImageFile());

		// still uploading, so no url yet: the local file stays with the message
		ChatMessage pending = ChatMessage.createFileMessage(f, ME, BOB, Message.Type.chat);
		pending.setMessageStatusFileUploading();
		ChatMessage pendingBack = roundTrip(pending);
		assertEquals(true, pendingBack.isFileMessage());
		assertEquals("holiday pic.jpg", pendingBack.getFileName());
		assertEquals(f.getAbsolutePath(), pendingBack.file_extension.getLocal());

		// The cast picks the Message constructor that takes a String body, so the message has no
		// body.
		Message m = new Message(ME, (String) null);
		m.setFrom(ROOM + "/alice");
		m.setType(Message.Type.groupchat);
		ChatMessage in = new ChatMessage(m);
		in.setMessageTypeIncoming();
		// Attaches a file with its name, size in bytes and download URL to the incoming message.
		in.addFileToMessage("song.mp3", 99, "http://uploads.example/xmpp/upload/s1");
		ChatMessage inBack = roundTrip(in);
		assertEquals("http://uploads.example/xmpp/upload/s1", inBack.file_extension.getUrl());
		assertEquals(ROOM + "/alice", inBack.message.getFrom());
	}
}
