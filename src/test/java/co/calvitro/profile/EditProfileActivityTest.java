/*
 * Drives EditProfileActivity through Robolectric against the live profile service. Each test
 * stores a login with PrefManager, opens the screen, and polls with waitFor until the background
 * load or save shows up as a visible view, a toast or the activity finishing. open() and
 * backAsks() are shared steps: open() waits for the load, and backAsks() presses back with unsaved
 * edits and checks that the save prompt appears. Saved values are checked by fetching profile.php
 * directly, not by reading the screen.
 */
package co.calvitro.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import co.calvitro.AppTestBase;
import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.ui.AvatarPickerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Own profile loaded from profile.php, changed, saved by POST, and the ask-to-save on back. */
public class EditProfileActivityTest extends AppTestBase {

	private EditProfileActivity open() {
		EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		// setup() returns before the profile request answers, so the scroll view turning visible
		// is the signal that the fields now hold the loaded values.
		waitFor("profile loaded", () -> a.findViewById(R.id.scrollView1).getVisibility() == View.VISIBLE);
		return a;
	}

	private static AlertDialog backAsks(EditProfileActivity a) {
		// Back with unsaved edits must show a prompt and leave the activity running, so the caller
		// can pick a button.
		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Save changes ?", shadowOf(d).getTitle().toString());
		assertFalse(a.isFinishing());
		return d;
	}

	@Test
	public void loadsChangesAndSavesProfile() throws Exception {
		String user = newName("ed");
		register(user, "pw");
		PrefManager.getInstance(app).saveLogin(user, "pw");
		EditProfileActivity a = open();
		// A freshly registered user loads with the gender spinner at position 1, the same value
		// the server reports as gender after the save.
		assertEquals(1, ((Spinner) a.findViewById(R.id.gender)).getSelectedItemPosition());
		AvatarPickerFragment avatar = (AvatarPickerFragment) a.getSupportFragmentManager().findFragmentById(R.id.user_avatar);
		assertEquals("http://chatserver.example/xmpp/user_avatar.php?u=" + user, avatar.getCurrentAvatarUrl());

		((EditText) a.findViewById(R.id.name)).setText("Ann Example");
		// Only the name field was edited, so the prompt appears because of that edit.
		AlertDialog ask = backAsks(a);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast is the only sign the POST has finished, so the server is not queried before it
		// appears.
		waitFor("saved", () -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject p = new JSONObject(get("http://chat.example/xmpp/profile.php?username=" + user));
		assertEquals("Ann Example", p.getString("realname"));
		assertEquals(1, p.getInt("gender"));

		// Once the save has succeeded, back has nothing to ask about: the activity finishes and
		// the latest dialog is still the earlier prompt.
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertTrue(ask == ShadowAlertDialog.getLatestAlertDialog());
		// opened again, the screen shows the saved value, not the cached load
		assertEquals("Ann Example", ((EditText) open().findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void failedSaveKeepsChangesAndDiscardLeaves() throws Exception {
		String user = newName("ed");
		register(user, "pw");
		// The wrong password stored here still lets the load succeed, because open() returns, but
		// the save is refused.
		PrefManager.getInstance(app).saveLogin(user, "not-the-password");
		EditProfileActivity a = open();
		((EditText) a.findViewById(R.id.about)).setText("hello");
		// Menu item id 1 triggers the save, the same path as the prompt's positive button.
		a.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor("save answered", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to update profile. Please check your internet connection", ShadowToast.getTextOfLatestToast());
		// The refused save must leave the server's about field empty while the edit stays on
		// screen, so back still asks.
		assertEquals("", new JSONObject(get("http://chat.example/xmpp/profile.php?username=" + user)).getString("about"));
		AlertDialog d = backAsks(a);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("discarded and left", a::isFinishing);
	}

	@Test
	public void profileThatDoesNotLoadIsNotOfferedForEditing() {
		// This name was never registered, so the load fails and the screen closes itself; open()
		// is not used because the scroll view never turns visible.
		PrefManager.getInstance(app).saveLogin(newName("nobody"), "pw");
		EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		waitFor("load answered", a::isFinishing);
		assertEquals("Unable to load profile. Please check your internet connection", ShadowToast.getTextOfLatestToast());
	}
}
