/*
 * Drives LoginOrRegisterActivity under Robolectric. submit fills both fields and clicks the
 * button, and waitForSplash polls until SplashActivity is the next started activity. The tests
 * cover four paths: registering, where the chosen gender must reach the server profile; the local
 * form checks that reject input without saving a login or starting anything; a wrong and then a
 * right password for an existing account; and the ten generated username suggestions shown when
 * the field gets focus.
 */
package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import co.calvitro.database.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, log in, and the username suggestions of the first screen. */
public class LoginOrRegisterActivityTest extends AppTestBase {

	/**
	 * setup() runs create, start and resume, so the views exist and any start-up work, such as
	 * loading suggestions, has been begun.
	 */
	private LoginOrRegisterActivity open() {
		return Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
	}

	/**
	 * Both fields are set before the click because the click handler reads them; editText1 is the
	 * username and editText2 the password.
	 */
	private static void submit(LoginOrRegisterActivity a, String user, String pass) {
		((EditText) a.findViewById(R.id.editText1)).setText(user);
		((EditText) a.findViewById(R.id.editText2)).setText(pass);
		a.findViewById(R.id.button1).performClick();
	}

	/**
	 * peekNextStartedActivity leaves the intent queued, so the poll can repeat and later checks
	 * can still read it; the class-name check ignores any other started activity.
	 */
	private static void waitForSplash(LoginOrRegisterActivity a) {
		waitFor("SplashActivity started", () -> {
			Intent next = shadowOf(a).peekNextStartedActivity();
			return next != null && SplashActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void registersNewAccountOnServerAndGoesOn() throws Exception {
		String user = newName("reg");
		LoginOrRegisterActivity a = open();
		a.findViewById(R.id.radio1).performClick(); // gender 0
		// The name goes in upper-cased, yet the assertions below expect the saved login to equal
		// the original name.
		submit(a, user.toUpperCase(), "pw1");
		waitForSplash(a);
		assertTrue(a.isFinishing());
		assertEquals(user, PrefManager.getInstance(app).getLogin().first);
		assertEquals("pw1", PrefManager.getInstance(app).getLogin().second);
		assertTrue(peer(user, "pw1").isAuthenticated());
		// profile.php answers JSON; gender 0 is the radio1 choice clicked above.
		assertEquals(0, new JSONObject(get("http://chat.example/xmpp/profile.php?username=" + user)).getInt("gender"));
	}

	@Test
	public void formChecksSetErrorAndSendNothing() {
		LoginOrRegisterActivity a = open();
		AutoCompleteTextView u = (AutoCompleteTextView) a.findViewById(R.id.editText1);
		EditText p = (EditText) a.findViewById(R.id.editText2);
		// Each row is username, password and expected username error; the rows hit the empty,
		// two-letter and space-containing checks in turn.
		String[][] cases = { { "", "pw", "Username cannot be empty" }, { "ab", "pw", "Please choose a username more than 3 letters" },
				{ "bad name", "pw", "Invalid username \nUsername cannot contain spaces or special characters" } };
		for (String[] c : cases) {
			// Clearing first keeps an error left over from the previous row from passing this
			// row's assert.
			u.setError(null);
			submit(a, c[0], c[1]);
			assertEquals(c[2], String.valueOf(u.getError()));
		}
		u.setError(null);
		// A valid fresh name with an empty password must flag only the password field and leave
		// the username error null.
		submit(a, newName("nopw"), "");
		assertEquals("Password cannot be empty", String.valueOf(p.getError()));
		assertNull(u.getError());
		waitFor("idle", () -> true);
		assertTrue(a.findViewById(R.id.button1).isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
		// No started activity and no saved login show that none of the rejected submits went on.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(PrefManager.getInstance(app).getLogin().first);
	}

	@Test
	public void logsInToExistingAccountAndWrongPasswordShowsServerMessage() throws Exception {
		String user = newName("log");
		register(user, "Rose#1");
		LoginOrRegisterActivity a = open();
		// textView4 switches the form to login mode: the button reads Login and the gender radio
		// group is hidden.
		a.findViewById(R.id.textView4).performClick();
		assertEquals("Login", ((Button) a.findViewById(R.id.button1)).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.radioGroup1).getVisibility());

		submit(a, user, "wrong");
		// Waiting for the button to be enabled again as well as the dialog means the request has
		// finished before messages are compared.
		waitFor("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null && a.findViewById(R.id.button1).isEnabled());
		// The server's message appears both in the alert dialog and as the username field's error.
		String msg = "Username " + user + " is already taken (or the password is wrong)";
		assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(msg, String.valueOf(((EditText) a.findViewById(R.id.editText1)).getError()));
		assertNull(PrefManager.getInstance(app).getLogin().first);

		// The same activity accepts a retry after the failure, and the right password moves on to
		// the splash.
		submit(a, user, "Rose#1");
		waitForSplash(a);
		assertEquals(user, PrefManager.getInstance(app).getLogin().first);
	}

	@Test
	public void usernameSuggestionsDropDownWhenScreenOpens() {
		LoginOrRegisterActivity a = open();
		AutoCompleteTextView u = (AutoCompleteTextView) a.findViewById(R.id.editText1);
		waitFor("suggestions", () -> u.getAdapter() != null);
		ListAdapter ad = u.getAdapter();
		// Ten suggestions are expected, each matching letters, then an underscore or dot, more
		// letters and two digits.
		assertEquals(10, ad.getCount());
		for (int i = 0; i < ad.getCount(); i++)
			assertTrue(String.valueOf(ad.getItem(i)), String.valueOf(ad.getItem(i)).matches("[a-z]+[_.][a-z]+\\d\\d"));
		// The drop-down is expected only once the field has focus.
		u.requestFocus();
		waitFor("drop-down", () -> true);
		assertTrue(u.isPopupShowing());
	}
}
