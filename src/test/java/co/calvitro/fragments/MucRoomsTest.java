/*
 * Checks group chat from the app user's side against a room that a peer owns and sits in, using
 * the ScreenSteps helpers as given. peerRoomAndMe sets the fields host, room, me, roomName and
 * roomJid, so it must run first in each test. The test body and the owner and indexOf helpers read
 * those fields. Joining and leaving are checked on the server through occupants, not only on
 * screen.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import co.calvitro.AddContact;
import co.calvitro.R;
import co.calvitro.ScreenSteps;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.xep.ActionMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Joining rooms (popular rooms, an invitation), talking in them, members, inviting, leaving. */
public class MucRoomsTest extends ScreenSteps {

	/**
	 * host is the owner's connection and room its MultiUserChat handle, used both to speak in the
	 * room and to send invitations.
	 */
	private XMPPTCPConnection host;
	private MultiUserChat room;
	private String me, roomName, roomJid;

	/** A peer who owns a room it sits in; the app user is registered and logged in. */
	private void peerRoomAndMe() throws Exception {
		String owner = newName("host");
		register(owner, "pw1234");
		host = peer(owner, "pw1234");
		roomName = newName("hall");
		// The room's bare JID sits on the conference subdomain. It is the form compared against
		// the popular list, the open chat and the occupant list.
		roomJid = roomName + "@conference.chatserver.example";
		room = peerRoom(host, roomName);
		me = newName("mem");
		register(me, "pw1234");
		// The app user is created and logged in only after the room exists.
		loginAndStartService(me, "pw1234");
		openChatScreen();
	}

	@Test
	public void popularRoomJoinTalkMembersInviteAndLeave() throws Exception {
		peerRoomAndMe();
		get("http://chat.example/xmpp/v2/muc_save_room.php?listRoom=true&title=Hall&description=Chat&jid=" + enc(roomJid)
				+ "&owner=" + enc(host.getUser()));
		// The HTTP call above lists the room with a title, a description, its URL-encoded JID and
		// its owner, so the popular rooms page has it to show.
		AddContact add = openAddContact();
		PopularRoomsFragment popular = page(add, PopularRoomsFragment.class);
		// roomsData stays null until the page has loaded, so it is checked before indexOf looks
		// the room up by bare JID.
		waitFor("room listed", () -> popular.roomsData != null && indexOf(popular) >= 0);
		// Clicking the room's row joins it. returnFrom then goes back from the add-contact screen
		// so the room's chat page can be found.
		popular.roomsListView.performItemClick(null, indexOf(popular), 0);
		returnFrom(add);
		ChatViewFragment page = shownChat(roomJid);
		waitFor("joined on prosody", () -> occupants(roomJid).contains(me));

		List<String> heard = new CopyOnWriteArrayList<>();
		// The listener is added before the app sends, so its message can't slip past. A
		// CopyOnWriteArrayList is used because Smack calls the listener on its own thread.
		room.addMessageListener(m -> heard.add(m.getBody()));
		((EditText) page.getView().findViewById(R.id.editText1)).setText("hello hall");
		page.getView().findViewById(R.id.button1).performClick();
		waitFor("peer hears the app", () -> heard.contains("hello hall"));
		room.sendMessage("welcome " + me);
		// bodies joins every message body with newlines, so contains matches a substring anywhere
		// in the chat.
		waitFor("app shows the peer's message", () -> bodies(page).contains("welcome " + me));

		page.onOptionsItemSelected(new RoboMenuItem(R.id.chat_members));
		shadowOf(Looper.getMainLooper()).idle();
		// Members come up in a dialog tagged "dialog". A count of 2 means the owner and the app
		// user.
		MucListUsers members = (MucListUsers) chat.getSupportFragmentManager().findFragmentByTag("dialog");
		waitFor("members listed", () -> members.lv.getAdapter() != null && members.lv.getAdapter().getCount() == 2);
		// The order of the two members isn't fixed, so both usernames are joined and each is
		// checked for.
		String names = ((ChatUser) members.lv.getAdapter().getItem(0)).username + " " + ((ChatUser) members.lv.getAdapter().getItem(1)).username;
		assertTrue(names, names.contains(me) && names.contains(owner()));
		members.dismiss();

		List<ActionMessage> invites = new CopyOnWriteArrayList<>();
		// The filter admits only Messages that carry an action extension, so the cast and the
		// stored extension are never null.
		host.addAsyncStanzaListener(s -> invites.add((ActionMessage) s.getExtension("action", "swap:xmpp:action")),
				s -> s instanceof Message && s.getExtension("action", "swap:xmpp:action") != null);
		page.onOptionsItemSelected(new RoboMenuItem(R.id.invite_user));
		shadowOf(Looper.getMainLooper()).idle();
		InviteUsersDialogFragment invite = (InviteUsersDialogFragment) chat.getSupportFragmentManager().findFragmentByTag("invite users");
		AlertDialog d = (AlertDialog) invite.getDialog();
		// The owner's username is typed into the dialog's first AutoCompleteTextView before
		// confirming.
		find(d.getWindow().getDecorView(), AutoCompleteTextView.class, null).setText(owner());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("invitation arrives", () -> !invites.isEmpty());
		// The invitation must have action type 1, and its first text must be the room's short
		// name, not its full JID.
		assertEquals(1, invites.get(0).getType());
		assertEquals(roomName, invites.get(0).getText1());

		// Closing the chat must also leave the room on the server, not just remove the page.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.close_chat));
		waitFor("left on prosody", () -> !occupants(roomJid).contains(me));
	}

	@Test
	public void invitationFromPeerAddsRoomThatJoinsWhenOpened() throws Exception {
		peerRoomAndMe();
		// The invitation goes to the app user's bare JID, and the room should then appear in the
		// drawer without any action from the app user.
		room.invite(me + "@chatserver.example", "come in");
		View[] item = new View[1];
		// Assigning inside the lambda keeps the matching TextView. Its grandparent is the
		// clickable drawer row.
		waitFor("room in the drawer", () -> (item[0] = find(chat.findViewById(R.id.recycler_left_drawer), TextView.class, roomName)) != null);
		((View) item[0].getParent().getParent()).performClick();
		shownChat(roomJid);
		waitFor("joined on prosody", () -> occupants(roomJid).contains(me));
	}

	private String owner() {
		// Returns the local part of the host's JID, the form the members list and the invite box
		// use.
		return host.getUser().split("@")[0];
	}

	private int indexOf(PopularRoomsFragment p) {
		// Gives -1 when the room isn't listed yet, which keeps the wait polling.
		for (int i = 0; i < p.roomsData.size(); i++)
			if (p.roomsData.get(i).bare_jid.equals(roomJid)) return i;
		return -1;
	}

	private static String bodies(ChatViewFragment page) {
		StringBuilder s = new StringBuilder();
		for (ChatMessage m : page.chatAdapter.getMessages()) s.append(m.message.getBody()).append('\n');
		return s.toString();
	}
}
