/*
 * Tests the dialog that creates a group chat room. It runs the full flow through the add-contact
 * screen against the chat and web servers. It checks the form's validation on its own. It also
 * recreates activities so that this dialog and two others come back without the service or
 * listeners their opener set, and a tap must then close them.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import co.calvitro.AddContact;
import co.calvitro.ScreenSteps;
import co.calvitro.TestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A room made from the "Popular Rooms" page exists on prosody, is saved on the web server and opens. */
public class CreateMucRoomFragmentTest extends ScreenSteps {

	@Test
	public void createdRoomIsOnProsodySavedListedAndOpened() throws Exception {
		String me = newName("own");
		register(me, "pw1234");
		loginAndStartService(me, "pw1234");
		openChatScreen();
		openAddContact();
		addScreen.recreate(); // turned before the room is made
		AddContact add = addScreen.get();
		// Fragments return after recreate, so the test waits until the pager again holds more than
		// one page.
		waitFor("pages shown again", () -> add.getSupportFragmentManager().getFragments().size() > 1);
		PopularRoomsFragment rooms = page(add, PopularRoomsFragment.class);
		rooms.getView().findViewById(co.calvitro.R.id.button1).performClick();
		// Runs the main looper so the dialog the button shows is attached before it is looked up
		// by tag.
		shadowOf(Looper.getMainLooper()).idle();
		// The form is a child of the rooms page, under the tag "createroom".
		CreateMucRoomFragment form = (CreateMucRoomFragment) rooms.getChildFragmentManager().findFragmentByTag("createroom");
		String title = "Room " + me;
		form.eroomname.setText(title);
		// Public listing makes the description visible and required, so it is filled in.
		form.clistPublicly.setChecked(true);
		form.edescription.setText("Talk about " + me);
		((AlertDialog) form.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishes the add screen; its result intent carries the new room's bare JID, which opens
		// the room's chat page.
		returnFrom(add);

		String jid = shadowOf(add).getResultIntent().getStringExtra("bare_jid");
		assertEquals(title, shownChat(jid).getTitle());
		// The creator is an occupant on the chat server, and the web server stores the owner and
		// description.
		waitFor("owner in the room", () -> occupants(jid).contains(me));
		JSONObject saved = new JSONObject(get("http://chat.example/xmpp/v2/muc_get_room_details.php?jid=" + enc(jid)));
		assertEquals(me + "@chatserver.example", saved.getString("owner"));
		assertEquals("Talk about " + me, saved.getString("about"));
		// A publicly listed room appears in the default room list.
		assertTrue(get("http://rooms.example/xmpp/v2/muc_get_default_rooms.php").contains(jid));
	}

	@Test
	public void formRefusesEmptyNameAndUnlistedRoomNeedsNoDescription() {
		TestActivity host = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Built with null arguments, so only validation is exercised.
		CreateMucRoomFragment form = CreateMucRoomFragment.getFragment(null, null);
		form.show(host.getSupportFragmentManager(), "createroom");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) form.getDialog();
		// The description stays hidden until public listing is checked.
		assertEquals(View.GONE, form.edescription.getVisibility());
		form.clistPublicly.setChecked(true);
		assertEquals(View.VISIBLE, form.edescription.getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty name and an empty public description each get an error.
		assertNotNull(form.eroomname.getError());
		assertNotNull(form.edescription.getError());
		// A name of only spaces is still refused: the dialog stays open and no loading view shows.
		// The hidden description gets no error again.
		form.eroomname.setText("  ");
		form.clistPublicly.setChecked(false);
		form.edescription.setError(null);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(form.edescription.getError());
		assertTrue(d.isShowing());
		assertEquals(View.GONE, form.rloadingLayout.getVisibility());
	}

	/** Dialogs whose opener handed them a service or listener close on a tap after a turn, instead of crashing. */
	@Test
	public void dialogsRecreatedAfterATurnCloseOnTap() {
		// Three dialogs are shown, each given callbacks by its opener, then the activity is
		// recreated so they return without them.
		ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
		FragmentManager fm = screen.get().getSupportFragmentManager();
		CreateMucRoomFragment.getFragment(null, null).show(fm, "createroom");
		ViewChatroomDetailsFragment.getInstance("lounge", v -> { }).show(fm, "chatroom");
		ViewProfileFragment profile = new ViewProfileFragment();
		profile.setUsername("bob", v -> { }, (parent, view, position, id) -> { });
		profile.show(fm, "profile");
		shadowOf(Looper.getMainLooper()).idle();
		screen.recreate();
		FragmentManager turned = screen.get().getSupportFragmentManager();
		CreateMucRoomFragment form = (CreateMucRoomFragment) turned.findFragmentByTag("createroom");
		form.eroomname.setText("Lounge");
		((AlertDialog) form.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((ViewChatroomDetailsFragment) turned.findFragmentByTag("chatroom")).getView().findViewById(co.calvitro.R.id.button1).performClick();
		((ViewProfileFragment) turned.findFragmentByTag("profile")).lv.performItemClick(null, 0, 0);
		// Runs the queued dismissals; all three dialogs must be gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(turned.getFragments().isEmpty());
	}
}
