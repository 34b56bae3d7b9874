/*
 * Drives the chat screen from start to finish. The owner creates a room. A second account joins it
 * over its own connection and posts a message. The owner then removes that account through the
 * message's menu, and the test checks the chat server's occupant list and the member's own side.
 */
package co.calvitro.adapters;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.ScreenSteps;
import co.calvitro.fragments.ChatViewFragment;
import co.calvitro.objects.ChatUser;

import java.util.Arrays;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The room's owner picks "Kick user out" on a member's message and the member is out of the room. */
public class ChatAdapterTest extends ScreenSteps {

	@Test
	public void ownerKicksMemberFromMessageMenu() throws Exception {
		String me = newName("boss"), member = newName("rude");
		register(me, "pw1234");
		register(member, "pw1234");
		loginAndStartService(me, "pw1234");
		openChatScreen();
		String roomName = newName("club");
		// createMUCRoom returns a future whose JSON result builds the room's ChatUser; the room is
		// opened and added to the service before shownChat looks up its page.
		ChatUser room = new ChatUser(new JSONObject(service.createMUCRoom(roomName, "Club", "", false).get()));
		room.openChat();
		service.addUser(room);
		ChatViewFragment page = shownChat(room.bare_jid);

		MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer(member, "pw1234")).getMultiUserChat(room.bare_jid);
		muc.join(member);
		muc.sendMessage("spam spam");
		// A one-element array lets the polling lambda hand the found view back, because a lambda
		// can only capture effectively final locals.
		TextView[] shown = new TextView[1];
		waitFor("member's message shown", () -> (shown[0] = find(page.getView(), TextView.class, "spam spam")) != null);
		// Waits until the room reports moderation rights before the click opens the menu whose
		// items are read below.
		waitFor("owner may moderate", room::canModerateChat);
		shown[0].performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		// The kick item is found by its label, not by a fixed index; indexOf gives -1 if the label
		// is absent.
		int kick = Arrays.asList(items).indexOf(page.getString(R.string.kick_user_out));
		shadowOf(menu).clickOnItem(kick);
		// Removal is checked on both sides: the member's nick leaves the server's occupant list,
		// and the member's MultiUserChat is no longer joined.
		waitFor("member out on prosody", () -> !occupants(room.bare_jid).contains(member));
		assertFalse(muc.isJoined());
	}
}
