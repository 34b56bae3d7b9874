package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Utils;
import co.calvitro.fragments.ChatViewFragment;
import co.calvitro.fragments.NoticeBoardFragment;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen and its contact actions, with a friend played by a Smack peer. */
public class ChatActivityTest extends ScreenSteps {

	private String me, friend, meJid, friendJid;
	private ChatsDb db;
	private XMPPTCPConnection peer;

	@Before
	public void friend() throws Exception {
		me = newName("ca");
		friend = newName("caf");
		register(me, "pw");
		register(friend, "pw");
		meJid = Utils.fromUsernameToJid(me);
		friendJid = Utils.fromUsernameToJid(friend);
		db = ChatsDb.getInstance(app);
		peer = peer(friend, "pw");
	}

	private void contact(String jid, int group, boolean open) throws Exception {
		ChatUser u = Utils.isFromMuc(jid) ? new ChatUser(new JSONObject().put("jid", jid).put("username", "room")) : new ChatUser(jid);
		u.setUserGroup(group);
		if (open) u.openChat();
		db.addUser(u);
	}

	private void say(String body) throws Exception {
		Message m = new Message(meJid, Message.Type.chat);
		m.setBody(body);
		peer.sendStanza(m);
	}

	/** The drawer row at a position, scrolled into view. */
	private View drawerRow(int position) {
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_left_drawer);
		View[] row = new View[1];
		waitFor("drawer row " + position, () -> {
			list.scrollToPosition(position);
			return (row[0] = list.getLayoutManager().findViewByPosition(position)) != null;
		});
		return row[0];
	}

	private static String text(View row, int id) {
		View v = row.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	/** Picks an entry of the drawer's contacts menu (the popup under its third button). */
	public static void drawerMenu(ChatActivity chat, String title) {
		chat.findViewById(R.id.button5).performClick();
		ListView items = (ListView) shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(title)) items.performItemClick(null, i, 0);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void drawerShowsProfileGroupsCountersOnlineDotAndChatPages() throws Exception {
		String askerName = newName("cas"), asker = Utils.fromUsernameToJid(askerName), room = Utils.fromRoomNameToJid(newName("car"));
		contact(friendJid, 0, false);
		contact(asker, ChatUser.UserGroups.INCOMING_CONTACT, false);
		contact(room, 0, false);
		ChatMessage old = ChatMessage.createChatMessage(meJid, friendJid, "see you");
		old.date = new Date(System.currentTimeMillis() - 86400000L);
		db.addMessage(old);
		loginAndStartService(me, "pw");
		openChatScreen();

		waitFor("own profile", () -> ("You (" + me + ")").equals(((TextView) chat.findViewById(R.id.your_username)).getText().toString()));
		ChatUser self = new ChatUser(new JSONObject(get("http://chat.example/xmpp/v3/profile.php?username=" + me)));
		assertEquals(self.getAslString(), ((TextView) chat.findViewById(R.id.your_details)).getText().toString());
		waitFor("online figures", () -> ((TextView) chat.findViewById(R.id.random_users_stats)).getText().toString().matches(":\\d+   :[1-9]\\d*"));
		assertEquals("Requests", text(drawerRow(0), R.id.textView));
		assertEquals("1", text(drawerRow(0), R.id.textView2));
		assertEquals(askerName, text(drawerRow(1), R.id.textView1));
		assertEquals("Friends", text(drawerRow(2), R.id.textView));
		assertEquals(friend, text(drawerRow(3), R.id.textView1));
		assertEquals("Chat Rooms", text(drawerRow(4), R.id.textView));
		assertEquals("room", text(drawerRow(5), R.id.textView1));
		assertEquals("see you", text(drawerRow(3), R.id.textView3));

		Presence here = new Presence(Presence.Type.available);
		here.setTo(meJid);
		peer.sendStanza(here);
		waitFor("online dot", () -> drawerRow(3).findViewById(R.id.view1).getVisibility() == View.VISIBLE);

		drawerRow(1).performClick();
		shownChat(asker);
		waitFor("name in the toolbar", () -> askerName.equals(String.valueOf(((Toolbar) chat.findViewById(R.id.toolbar)).getTitle())));
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NoticeBoardFragment));
		waitFor("open chat kept", () -> db.getChatUsers().stream().anyMatch(u -> u.bare_jid.equals(asker) && u.isOpen()));

		say("news");
		waitFor("unread counter", () -> "1".equals(text(drawerRow(3), R.id.textView2)));
		assertEquals("news", text(drawerRow(3), R.id.textView3));
	}

	@Test
	public void unreadMessagesFromWhileAwayAreCountedAfterReturn() throws Exception {
		contact(friendJid, 0, false);
		loginAndStartService(me, "pw");
		ActivityController<ChatActivity> away = Robolectric.buildActivity(ChatActivity.class).setup();
		waitFor("contacts loaded", () -> away.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		away.pause().stop().destroy();
		NotificationHelper.getInstance(app).clearNotifications();
		say("one");
		waitFor("first noted", () -> NotificationHelper.getInstance(app).getUnreadMsgs().size() == 1); // async listeners may reorder two at once
		say("two");
		waitFor("both noted", () -> NotificationHelper.getInstance(app).getUnreadMsgs().size() == 2);

		openChatScreen();
		waitFor("counted in the drawer", () -> "2".equals(text(drawerRow(1), R.id.textView2)));
		assertEquals("two", text(drawerRow(1), R.id.textView3));
		assertEquals(0, NotificationHelper.getInstance(app).getUnreadMsgs().size());
	}

	@Test
	public void incomingContactShowsRealNameAndIsAccepted() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://chat.example/xmpp/v3/profile.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + friend + "&password=pw&realname=Frieda+Fox").getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		loginAndStartService(me, "pw");
		openChatScreen();

		say("hi there");
		waitFor("request in the drawer", () -> "Requests".equals(text(drawerRow(0), R.id.textView)));
		assertEquals("Frieda Fox", text(drawerRow(1), R.id.textView1));
		assertEquals("1", text(drawerRow(1), R.id.textView2));
		assertEquals("hi there", text(drawerRow(1), R.id.textView3));

		drawerRow(1).performClick();
		shownChat(friendJid).getView().findViewById(R.id.add_to_contacts).performClick();
		waitFor("now a friend", () -> "Friends".equals(text(drawerRow(0), R.id.textView)));
		waitFor("stored as a friend", () -> db.getChatUsers().get(0).user_group == ChatUser.UserGroups.NORMAL);
		assertEquals("Frieda Fox", db.getChatUsers().get(0).real_name);
	}

	@Test
	public void muteClearCloseAndCloseAllChats() throws Exception {
		String other = Utils.fromUsernameToJid(newName("cao"));
		contact(other, 0, true);
		contact(friendJid, 0, true);
		db.addMessage(ChatMessage.createChatMessage(meJid, friendJid, "old talk"));
		loginAndStartService(me, "pw");
		openChatScreen();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		ChatViewFragment page = shownChat(friendJid);
		waitFor("history", () -> find(page.getView(), TextView.class, "old talk") != null);

		shadowOf(chat).clickMenuItem(R.id.mute_contact);
		confirm();
		waitFor("muted", () -> db.getChatUsers().stream().anyMatch(u -> u.bare_jid.equals(friendJid) && u.isUserMuted()));
		shadowOf(chat).clickMenuItem(R.id.mute_contact);
		assertEquals("User unmuted", ShadowToast.getTextOfLatestToast());
		waitFor("unmuted", () -> db.getChatUsers().stream().noneMatch(ChatUser::isUserMuted));

		shadowOf(chat).clickMenuItem(R.id.clear_conversation);
		confirm();
		waitFor("conversation cleared", () -> db.getMessages(friendJid, 0).isEmpty() && find(page.getView(), TextView.class, "old talk") == null);

		shadowOf(chat).clickMenuItem(R.id.close_chat);
		waitFor("page closed", () -> pager.getAdapter().getCount() == 2);
		waitFor("closed in the store", () -> db.getChatUsers().stream().filter(ChatUser::isOpen).count() == 1);
		drawerMenu(chat, "Close all chats");
		waitFor("all closed", () -> pager.getAdapter().getCount() == 1 && db.getChatUsers().stream().noneMatch(ChatUser::isOpen));
	}

	@Test
	public void blockListUnblockAndDelete() throws Exception {
		contact(friendJid, 0, true);
		loginAndStartService(me, "pw");
		openChatScreen();
		shownChat(friendJid);

		shadowOf(chat).clickMenuItem(R.id.block_contact);
		confirm();
		waitFor("gone from contacts", () -> db.getChatUsers().isEmpty());
		drawerMenu(chat, "Blocked contacts");
		waitFor("blocked list from the server", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		assertEquals(friend, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		waitFor("back in contacts", () -> db.getChatUsers().size() == 1);
		drawerMenu(chat, "Blocked contacts");
		waitFor("nobody blocked", () -> "You have not blocked anyone yet".equals(ShadowToast.getTextOfLatestToast()));

		drawerRow(1).performClick();
		shownChat(friendJid);
		shadowOf(chat).clickMenuItem(R.id.delete_contact);
		confirm();
		waitFor("deleted", () -> db.getChatUsers().isEmpty());
	}
}
