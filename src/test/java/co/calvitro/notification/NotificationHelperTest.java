/*
 * Sends chat messages from a peer and watches two outputs of the app user's chat screen: the
 * SoundPool, reached by reflection through the activity's soundPlayer.pool fields, and the
 * notification with id 11. The ActivityController lets the test pause and resume the screen
 * between messages. The first test also turns on super-silent mode and expects neither output to
 * sound. The second test drives NotificationHelper directly, without a server.
 */
package co.calvitro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.calvitro.ChatActivity;
import co.calvitro.ChatActivityTest;
import co.calvitro.R;
import co.calvitro.ScreenSteps;
import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A new message sounds while the chat screen is shown, is notified while it is paused, and super-silent mode mutes both. */
public class NotificationHelperTest extends ScreenSteps {

	private XMPPTCPConnection peer;
	/**
	 * peer and meJid are set at the start of the first test, and say needs both.
	 */
	private String meJid;

	private void say(String body) throws Exception {
		Message m = new Message(meJid, Message.Type.chat);
		m.setBody(body);
		peer.sendStanza(m);
	}

	/**
	 * Each poll moves the main looper on by one second so that delayed notification work can run.
	 * It stops once id 11 is posted and returns that notification.
	 */
	private static Notification posted(NotificationManager nm) {
		Notification[] n = new Notification[1];
		waitFor("notification", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return (n[0] = shadowOf(nm).getNotification(11)) != null;
		});
		return n[0];
	}

	@Test
	public void soundsWhileShownNotifiesWhilePausedAndSuperSilentMutesBoth() throws Exception {
		String me = newName("nh"), friend = newName("nhf");
		register(me, "pw");
		register(friend, "pw");
		meJid = Utils.fromUsernameToJid(me);
		ChatsDb db = ChatsDb.getInstance(app);
		db.addUser(new ChatUser(Utils.fromUsernameToJid(friend)));
		peer = peer(friend, "pw");
		loginAndStartService(me, "pw");
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
		chat = screen.get();
		waitFor("contacts loaded", () -> chat.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// The reflection goes through the private fields soundPlayer and then pool, so renaming
		// either breaks this line.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "soundPlayer"), "pool"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any leftover notifications so the later checks for id 11 only see this test's
		// posts.
		NotificationHelper.getInstance(app).clearNotifications();

		say("shown");
		waitFor("new message sound", () -> sounds.wasResourcePlayed(R.raw.new_message));
		screen.pause();
		// The played list is cleared so the check after the pause sees only sounds from the second
		// message.
		sounds.clearPlayed();
		say("while paused");
		Notification n = posted(nm);
		assertEquals("1 new messages", shadowOf(n).getContentText().toString());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertFalse(sounds.wasResourcePlayed(R.raw.new_message));
		screen.resume();
		// Resuming the screen must remove notification 11.
		assertNull(shadowOf(nm).getNotification(11));

		ChatActivityTest.drawerMenu(chat, "Super silent mode");
		assertEquals("Silent Mode enabled", ShadowToast.getTextOfLatestToast());
		say("hush");
		// Waiting until the message shows in the drawer makes sure it was handled before the
		// no-sound check runs.
		waitFor("shown in the drawer", () -> find(chat.findViewById(R.id.recycler_left_drawer), TextView.class, "hush") != null);
		assertFalse(sounds.wasResourcePlayed(R.raw.new_message));
		screen.pause();
		say("hush, paused");
		n = posted(nm);
		// With silent mode on, neither the DEFAULT_SOUND nor the DEFAULT_VIBRATE bit may be set.
		assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	@Test
	public void releasedWhileANotificationIsDueNotifiesNothing() {
		NotificationHelper h = NotificationHelper.getInstance(app);
		// notify is called with false, then releaseMemory runs before the looper does. Advancing
		// two seconds then must show that no notification was posted.
		h.notify(ChatMessage.createChatMessage("a@chatserver.example", "b@chatserver.example", "hi"), false);
		h.releaseMemory();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11));
	}
}
