/*
 * Exercises ChatsDb directly through the test app. It covers status updates keyed by stanza id,
 * the pending map of outgoing messages still being sent, paging of one conversation, and its last
 * time stamp. Each message comes from one helper, which builds a one-to-one or group message by
 * type and sets the starting status.
 */
package co.calvitro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.calvitro.AppTestBase;
import co.calvitro.objects.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ChatsDbTest extends AppTestBase {

	/**
	 * One contact and one room address; getMessages keeps the messages to each apart.
	 */
	private static final String BOB = "bob@chatserver.example", ROOM = "lounge@conference.chatserver.example";

	/**
	 * Every message has the same local sender; any type other than chat becomes a group message.
	 */
	private static ChatMessage out(String to, String body, Message.Type type, int status) {
		ChatMessage m = type == Message.Type.chat ? ChatMessage.createChatMessage("me@chatserver.example", to, body)
				: ChatMessage.createGroupChatMessage("me@chatserver.example", to, body);
		m.message_status = status;
		return m;
	}

	/** Receipts and acks move outgoing messages forward only; the pending map holds what is still sending. */
	@Test
	public void statusTransitionsByPacketIdAndPendingMap() {
		ChatsDb db = ChatsDb.getInstance(app);
		ChatMessage a = out(BOB, "a", Message.Type.chat, ChatMessage.MessageStatus.SENDING);
		ChatMessage b = out(ROOM, "b", Message.Type.groupchat, ChatMessage.MessageStatus.SENDING);
		ChatMessage done = out(BOB, "c", Message.Type.chat, ChatMessage.MessageStatus.DELIVERED);
		// An incoming message given SENDING status shows that the pending map and receipt updates
		// look at direction, not only at status.
		Message inMsg = new Message("me@chatserver.example", "d");
		inMsg.setFrom(BOB + "/x");
		inMsg.setType(Message.Type.chat);
		ChatMessage in = new ChatMessage(inMsg);
		in.setMessageTypeIncoming();
		in.message_status = ChatMessage.MessageStatus.SENDING;
		long rowA = db.addMessage(a);
		for (ChatMessage m : Arrays.asList(b, done, in)) db.addMessage(m);
		// Storing a message again (resend) updates its row instead of adding one.
		assertEquals(rowA, db.addMessage(a));
		// a, done and in are the three stored for this contact; b went to the room.
		assertEquals(3, db.getMessages(BOB, 0).size());

		// Only outgoing SENDING messages are pending, keyed by stanza id in the order they were
		// added, so the delivered and the incoming ones are left out.
		assertEquals(Arrays.asList(a.message.getStanzaId(), b.message.getStanzaId()), new ArrayList<>(db.getPendingMessagesMap().keySet()));
		assertEquals(ROOM, db.getPendingMessagesMap().get(b.message.getStanzaId()).message.getTo());

		// Each update returns the number of rows it changed; the sent ack takes a out of the
		// pending map.
		assertEquals(1, db.setMessageSentByPacketId(a.message.getStanzaId()));
		assertEquals(Arrays.asList(b.message.getStanzaId()), new ArrayList<>(db.getPendingMessagesMap().keySet()));
		assertEquals(1, db.setMessageDeliveredByPacketId(b.message.getStanzaId()));
		// The late ack still counts one row, but the final check on the room shows b stays
		// DELIVERED.
		assertEquals(1, db.setMessageSentByPacketId(b.message.getStanzaId())); // late ack
		assertEquals(0, db.setMessageDeliveredByPacketId(in.message.getStanzaId())); // incoming: untouched
		assertEquals(0, db.setMessageSentByPacketId("no-such-id"));
		assertEquals(0, db.getPendingMessagesMap().size());

		// In the order stored: a is now SENT, done is unchanged, and in keeps SENDING because
		// receipts skip incoming rows.
		assertEquals(Arrays.asList(ChatMessage.MessageStatus.SENT, ChatMessage.MessageStatus.DELIVERED, ChatMessage.MessageStatus.SENDING),
				statuses(db.getMessages(BOB, 0)));
		assertEquals(ChatMessage.MessageStatus.DELIVERED, db.getMessages(ROOM, 0).get(0).message_status);
	}

	/**
	 * Collects statuses in list order so one assertEquals compares them all.
	 */
	private static List<Integer> statuses(List<ChatMessage> list) {
		List<Integer> s = new ArrayList<>();
		for (ChatMessage m : list) s.add(m.message_status);
		return s;
	}

	/** getMessages pages back from the newest, each page oldest first; the last time stamp is null without messages. */
	@Test
	public void pagingFromNewestAndLastTimeStamp() {
		ChatsDb db = ChatsDb.getInstance(app);
		assertNull(db.getLastMessageTimeStamp(BOB));
		// A fixed base time with one-second steps gives a known order and a known newest stamp.
		long t0 = 1600000000000L;
		// PAGE_SIZE + 5 messages fill the first page and leave five for the second.
		for (int i = 0; i < ChatsDb.PAGE_SIZE + 5; i++) {
			ChatMessage m = out(BOB, "m" + i, Message.Type.chat, ChatMessage.MessageStatus.SENT);
			m.date = new Date(t0 + i * 1000);
			db.addMessage(m);
		}
		// A newer message to another contact must not show up in this contact's pages or last time
		// stamp.
		ChatMessage other = out("carol@chatserver.example", "other", Message.Type.chat, ChatMessage.MessageStatus.SENT);
		other.date = new Date(t0 + 999999);
		db.addMessage(other);

		List<ChatMessage> page = db.getMessages(BOB, 0);
		assertEquals(ChatsDb.PAGE_SIZE, page.size());
		// Offset 0 gives the newest PAGE_SIZE messages, oldest first; since the last is m24, that
		// is m(PAGE_SIZE + 4), so PAGE_SIZE is 20.
		assertEquals("m5", page.get(0).message.getBody());
		assertEquals("m24", page.get(page.size() - 1).message.getBody());
		// The offset counts back from the newest: offset PAGE_SIZE gives m0..m4, and offset
		// PAGE_SIZE + 5 is past the end and gives an empty list.
		List<ChatMessage> older = db.getMessages(BOB, ChatsDb.PAGE_SIZE);
		assertEquals(5, older.size());
		assertEquals("m0", older.get(0).message.getBody());
		assertEquals("m4", older.get(4).message.getBody());
		assertEquals(0, db.getMessages(BOB, ChatsDb.PAGE_SIZE + 5).size());

		// The newest is m24 at t0 + 24 * 1000 ms; the other contact's later message at t0 + 999999
		// does not count.
		assertEquals(Long.valueOf(t0 + 24000), db.getLastMessageTimeStamp(BOB));
		db.deleteAllMessagesForUser(BOB);
		assertNull(db.getLastMessageTimeStamp(BOB));
	}
}
