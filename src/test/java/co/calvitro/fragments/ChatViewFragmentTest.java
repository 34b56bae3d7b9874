/*
 * Drives the chat page for one friend, whose chat is stored as open before each test. A second
 * connection then logs in as that friend to receive, reply and send receipts. Messages the friend
 * gets are queued in friendGot, so a test can poll for them with a timeout. Page rows are found
 * through the RecyclerView after scrolling to them. The tests cover delivery receipts, mentions in
 * received text, image URLs sent as files, headline rows, paging on scroll up, and the copy,
 * reply, resend and delete menu.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.ScreenSteps;
import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages sent, received, paged in and acted on, on the chat page of a friend whose chat was left open. */
public class ChatViewFragmentTest extends ScreenSteps {

	/**
	 * Usernames and JIDs of the logged-in user and the friend, made fresh for each test by
	 * newName.
	 */
	private String me, friend, meJid, friendJid;
	private ChatsDb db;
	/**
	 * Filled from the friend connection's listener thread and drained by tests with poll, so the
	 * queue must be thread-safe.
	 */
	private final BlockingQueue<Message> friendGot = new LinkedBlockingQueue<>();

	/**
	 * Registers both accounts and stores the friend as an opened chat, so that shownChat can find
	 * the friend's page later.
	 */
	@Before
	public void friends() throws Exception {
		me = newName("cv");
		friend = newName("cvf");
		register(me, "pw");
		register(friend, "pw");
		meJid = Utils.fromUsernameToJid(me);
		friendJid = Utils.fromUsernameToJid(friend);
		db = ChatsDb.getInstance(app);
		ChatUser f = new ChatUser(friendJid);
		f.openChat();
		db.addUser(f);
	}

	/**
	 * Logs the friend in and answers every receipt request, so sent messages can reach DELIVERED.
	 * Every message with a body that the friend receives is queued.
	 */
	private XMPPTCPConnection friendOnline() throws Exception {
		XMPPTCPConnection peer = peer(friend, "pw");
		DeliveryReceiptManager.getInstanceFor(peer).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
		peer.addAsyncStanzaListener(s -> friendGot.add((Message) s), MessageWithBodiesFilter.INSTANCE);
		return peer;
	}

	/**
	 * Tests that seed history store it before calling this, so the page loads it when it opens.
	 */
	private ChatViewFragment openPage() {
		loginAndStartService(me, "pw");
		openChatScreen();
		return shownChat(friendJid);
	}

	/**
	 * Stores a one-to-one message with the given direction, status and time straight in the
	 * database, with no network.
	 */
	private void stored(String from, String to, String body, int type, int status, long time) {
		ChatMessage m = ChatMessage.createChatMessage(from, to, body);
		m.message_type = type;
		m.message_status = status;
		m.date = new Date(time);
		db.addMessage(m);
	}

	/**
	 * Scrolls before each lookup because a RecyclerView only has views for laid-out positions; it
	 * retries until the row exists.
	 */
	private static View row(ChatViewFragment page, int position) {
		View[] row = new View[1];
		waitFor("row " + position, () -> {
			page.recList.scrollToPosition(position);
			return (row[0] = page.recList.getLayoutManager().findViewByPosition(position)) != null;
		});
		return row[0];
	}

	/**
	 * Reads which drawable resource the status icon was created from, through Robolectric's
	 * shadow.
	 */
	private static int statusIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Clicks the message text to open its menu, then picks the item by its label.
	 */
	private static void choose(View row, String option) {
		row.findViewById(R.id.textView1).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(option));
	}

	private static EditText edit(ChatViewFragment page) {
		return (EditText) page.getView().findViewById(R.id.editText1);
	}

	private static void send(ChatViewFragment page, String text) {
		edit(page).setText(text);
		page.getView().findViewById(R.id.button1).performClick();
	}

	@Test
	public void messagesGoBothWaysShownWithStatusMentionsAndImageUrlsAsFiles() throws Exception {
		XMPPTCPConnection peer = friendOnline();
		ChatViewFragment page = openPage();

		send(page, "hello @" + friend);
		// Waits up to 20 s; poll returns null on timeout, which then fails at getBody.
		Message got = friendGot.poll(20, TimeUnit.SECONDS);
		assertEquals("hello @" + friend, got.getBody());
		// The message carries a receipt request; the friend's automatic receipt turns it DELIVERED
		// in both the view and the database.
		assertNotNull(DeliveryReceiptRequest.from(got));
		waitFor("shown delivered", () -> page.chatAdapter.getLoadedMessagesCount() == 1 && statusIcon(row(page, 0)) == R.drawable.ic_msg_delivered);
		assertEquals(ChatMessage.MessageStatus.DELIVERED, db.getMessages(friendJid, 0).get(0).message_status);

		Message reply = new Message(meJid, Message.Type.chat);
		reply.setBody("hi @" + me + " !");
		peer.sendStanza(reply);
		waitFor("reply shown", () -> page.chatAdapter.getLoadedMessagesCount() == 2);
		// Row 1 is the reply, since loaded messages are shown oldest first.
		Spanned text = (Spanned) ((TextView) row(page, 1).findViewById(R.id.textView1)).getText();
		assertEquals("hi @" + me + " !", text.toString());
		// Only the mention of the logged-in user is coloured; the span covers '@' and the name,
		// not the trailing " !".
		ForegroundColorSpan[] mention = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, mention.length);
		assertEquals("@" + me, text.subSequence(text.getSpanStart(mention[0]), text.getSpanEnd(mention[0])).toString());
		assertEquals(ChatMessage.MessageTypes.INCOMING, db.getMessages(friendJid, 0).get(1).message_type);

		// An image URL typed as text is sent with its body unchanged, plus a file extension in the
		// swap:xmpp:file namespace, and is shown with the outgoing image layout.
		String image = "http://chat.example/xmpp/avatars/3.png";
		send(page, image);
		got = friendGot.poll(20, TimeUnit.SECONDS);
		assertEquals(image, got.getBody());
		assertNotNull(got.getExtension("file", "swap:xmpp:file"));
		waitFor("shown as an image", () -> page.chatAdapter.getLoadedMessagesCount() == 3 && page.chatAdapter.getItemViewType(2) == R.layout.activity_chat_new_list_view_image_outgoing);
	}

	/** A headline row shows its text, and rows keep the width their layout gives them. */
	@Test
	public void headlineShowsItsTextAcrossTheRow() {
		// The headline is stored before the page opens, so it is loaded from the database.
		Message head = new Message(meJid, "server notice");
		head.setFrom(friendJid + "/bot");
		head.setType(Message.Type.headline);
		ChatMessage h = new ChatMessage(head);
		h.setMessageTypeIncoming();
		db.addMessage(h);
		View r = row(openPage(), 0);
		assertEquals("server notice", ((TextView) r.findViewById(R.id.textView1)).getText().toString());
		// A MATCH_PARENT width confirms the row keeps the full width its layout gives it.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, r.getLayoutParams().width);
	}

	@Test
	public void olderMessagesPageInWhenScrollingUp() {
		// 45 messages one second apart; at 20 per page that takes three loads of 20, 20 and 5.
		for (int i = 0; i < 45; i++)
			stored(meJid, friendJid, "m" + i, ChatMessage.MessageTypes.OUTGOING, ChatMessage.MessageStatus.DELIVERED, 1000000L + i * 1000);
		ChatViewFragment page = openPage();
		waitFor("first page", () -> page.chatAdapter.getLoadedMessagesCount() >= ChatsDb.PAGE_SIZE);
		page.recList.scrollToPosition(ChatsDb.PAGE_SIZE - 1); // the newest, then up
		// Each try scrolls up by 150 px until loading older pages has brought in all 45.
		waitFor("all pages, scrolling up", () -> {
			page.recList.scrollBy(0, -150);
			return page.chatAdapter.getLoadedMessagesCount() == 45;
		});
		// Older pages are added in front, so index i still holds m{i}.
		for (int i = 0; i < 45; i++) assertEquals("m" + i, page.chatAdapter.getMessages().get(i).message.getBody());
		assertEquals("m0", ((TextView) row(page, 0).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void messageMenuCopiesRepliesResendsAFailedOneAndDeletes() throws Exception {
		// One incoming unread message and one failed outgoing message; the failed one is later in
		// time, so it is row 1.
		stored(friendJid, meJid, "copy me", ChatMessage.MessageTypes.INCOMING, ChatMessage.MessageStatus.UNREAD, 1000000L);
		stored(meJid, friendJid, "try again", ChatMessage.MessageTypes.OUTGOING, ChatMessage.MessageStatus.FAILED, 2000000L);
		friendOnline();
		ChatViewFragment page = openPage();
		waitFor("history", () -> page.chatAdapter.getLoadedMessagesCount() == 2);
		// A FAILED message shows the error icon.
		assertEquals(R.drawable.ic_msg_error, statusIcon(row(page, 1)));

		choose(row(page, 0), "Copy message");
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		choose(row(page, 0), "Reply");
		// Reply fills the input with '@', the sender's username and a space.
		assertEquals("@" + friend + " ", edit(page).getText().toString());

		// Resending sends the failed message to the friend, and the friend's receipt moves the
		// same row to DELIVERED.
		choose(row(page, 1), "Resend message");
		assertEquals("try again", friendGot.poll(20, TimeUnit.SECONDS).getBody());
		waitFor("resent one shown delivered", () -> statusIcon(row(page, 1)) == R.drawable.ic_msg_delivered);

		// The adapter count is checked at once, but the database is polled, since the stored row
		// may go later.
		choose(row(page, 0), "Delete message");
		assertEquals(1, page.chatAdapter.getLoadedMessagesCount());
		waitFor("only the resent one stored", () -> db.getMessages(friendJid, 0).size() == 1);
		assertEquals(ChatMessage.MessageStatus.DELIVERED, db.getMessages(friendJid, 0).get(0).message_status);
	}
}
