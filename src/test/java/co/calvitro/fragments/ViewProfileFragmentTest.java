/*
 * A peer who owns a room sends the app user a first message. The app opens that chat from the
 * drawer and shows a profile card with an age/sex line. Clicking the toolbar opens the profile
 * dialog, which lists the peer's room, and clicking the room joins it, which is checked on the
 * server.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.ScreenSteps;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

/** The profile card in a short chat, and the profile dialog listing the rooms its owner is in. */
public class ViewProfileFragmentTest extends ScreenSteps {

	@Test
	public void shortChatShowsProfileCardAndProfileListsRoomsToJoin() throws Exception {
		String friend = newName("pal"), me = newName("view"), roomName = newName("den");
		register(friend, "pw1234");
		register(me, "pw1234");
		XMPPTCPConnection p = peer(friend, "pw1234");
		peerRoom(p, roomName);
		loginAndStartService(me, "pw1234");
		openChatScreen();
		Message hello = new Message(me + "@chatserver.example", Message.Type.chat);
		hello.setBody("hello stranger");
		p.sendStanza(hello);
		TextView[] item = new TextView[1];
		// Assigning inside the lambda keeps the TextView showing the friend's name. Its
		// grandparent is the clickable drawer row.
		waitFor("contact in the drawer", () -> (item[0] = find(chat.findViewById(R.id.recycler_left_drawer), TextView.class, friend)) != null);
		((View) item[0].getParent().getParent()).performClick();
		ChatViewFragment page = shownChat(friend + "@chatserver.example");
		waitFor("profile card", () -> page.getView().findViewById(R.id.asl) != null);
		String asl = ((TextView) page.getView().findViewById(R.id.asl)).getText().toString();
		// Only the "16/m/" prefix is checked. Whatever follows the second slash is not pinned.
		assertTrue(asl, asl.startsWith("16/m/"));

		chat.findViewById(R.id.toolbar).performClick();
		waitFor("profile dialog", () -> chat.getSupportFragmentManager().findFragmentByTag("viewprofile") != null);
		ViewProfileFragment profile = (ViewProfileFragment) chat.getSupportFragmentManager().findFragmentByTag("viewprofile");
		// The dialog's room list is filled after it opens, so its position is polled before the
		// click.
		waitFor("rooms joined listed", () -> position(profile.lv, roomName) >= 0);
		assertEquals("online", profile.tisonline.getText().toString());
		profile.lv.performItemClick(null, position(profile.lv, roomName), 0);
		shownChat(roomName + "@conference.chatserver.example");
		waitFor("joined on prosody", () -> occupants(roomName + "@conference.chatserver.example").contains(me));
	}
}
