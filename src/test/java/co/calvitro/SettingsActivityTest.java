/*
 * Exercises SettingsActivity by tapping its preference rows as a user would. open saves a login
 * and builds the screen; it must run before tap, which reads the settings field it sets. tap finds
 * the list row whose adapter item is the preference object itself, clicks it, then idles the main
 * looper so dialogs and started intents appear. The tests cover logout, the random-stranger
 * opt-out round trip with the server, hiding and restoring the launcher alias, the profile,
 * credits and mail entries, and notification preferences read back from a posted notification.
 */
package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.Utils;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.profile.EditProfileActivity;
import co.calvitro.services.ChatClientService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class SettingsActivityTest extends AppTestBase {

	/**
	 * The controller drives lifecycle steps after setup, such as the pause in the notification
	 * test.
	 */
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	/**
	 * The login is saved first because the screen is built after it; calling open again replaces
	 * both fields with a fresh screen for the new name.
	 */
	private void open(String user) {
		PrefManager.getInstance(app).saveLogin(user, "pw");
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings = controller.get();
	}

	/** Taps the preference's row in the settings list, as the user does. */
	private void tap(String key) {
		// The row is matched by identity (==) with the adapter item, so it is the one bound to
		// this exact Preference object.
		Preference p = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p) {
				// Clicking by position goes through the list's item-click path, which is how
				// preference rows receive taps.
				list.performItemClick(null, i, a.getItemId(i));
				// Idling runs whatever the click posted, such as showing a dialog or starting an
				// activity, before the caller inspects it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A key with no visible row fails at once instead of silently doing nothing.
		fail("no row for " + key);
	}

	@Test
	public void logoutStopsServiceClearsLoginAndOpensLogin() {
		open("someone");
		tap("logout");
		// Logout first asks for confirmation; only the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PrefManager.getInstance(app).getLogin().first);
		assertEquals(ChatClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginOrRegisterActivity.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK must be set so the login screen opens in a fresh task.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void randomStrangerOptOutAndBackInOnServer() throws Exception {
		// The account must exist on the server, because the toggle is sent there and the box only
		// changes after a true answer.
		String me = newName("rs");
		register(me, "pw");
		open(me);
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("randomStranger");
		// The first tap opts out, leaving the box checked and the preference true; the second opts
		// back in.
		tap("randomStranger");
		waitFor("opted out", () -> "Unsubscribed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(box.isChecked());
		assertTrue(PrefManager.getInstance(app).is_unsubscribed_from_random_stranger_programme());
		tap("randomStranger");
		waitFor("opted in", () -> "Subscribed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(PrefManager.getInstance(app).is_unsubscribed_from_random_stranger_programme());

		// a name the server does not know: the server says false and nothing changes
		open(newName("ghost"));
		// open rebuilt the screen, so the preference is looked up again on the new activity.
		box = (CheckBoxPreference) settings.findPreference("randomStranger");
		tap("randomStranger");
		waitFor("error shown", () -> "Error occurred".equals(ShadowToast.getTextOfLatestToast()));
		// After the server refuses, the box stays unchecked.
		assertFalse(box.isChecked());
	}

	@Test
	public void launcherIconHiddenAndShownAgain() {
		open("someone");
		// The alias is addressed by class name; its enabled state is what the icon choice
		// switches.
		ComponentName alias = new ComponentName(app, "co.calvitro.LauncherIconActivity");
		// The loop removes and then keeps the icon, so the second pass shows that restoring works
		// after hiding.
		for (int button : new int[] { R.id.remove_icon, R.id.keep_icon }) {
			tap("enableIcon");
			Intent choice = shadowOf(settings).getNextStartedActivity();
			// The chooser is started with intentFromSettings set, and either button finishes it
			// with RESULT_OK.
			assertTrue(choice.getBooleanExtra("intentFromSettings", false));
			Activity chooser = Robolectric.buildActivity(RemoveOrKeepLaunchIconActivity.class, choice).setup().get();
			chooser.findViewById(button).performClick();
			assertTrue(chooser.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
			// The chooser's result is handed back by hand, as a finished activity's result is not
			// delivered to settings here.
			shadowOf(settings).receiveResult(choice, Activity.RESULT_OK, null);
			boolean removed = button == R.id.remove_icon;
			assertEquals(removed ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					app.getPackageManager().getComponentEnabledSetting(alias));
			assertEquals(!removed, Utils.launcher_icon_enabled(app));
			// The checkbox is checked exactly when the icon is hidden.
			assertEquals(removed, ((CheckBoxPreference) settings.findPreference("enableIcon")).isChecked());
		}
	}

	@Test
	public void editProfileCreditsAndMailEntries() throws Exception {
		open("someone");
		tap("editProfile");
		assertEquals(EditProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap("credits");
		Intent credits = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, credits.getAction());
		// The credits entry opens a URL with ACTION_VIEW; fetching it checks the page is really
		// served.
		assertTrue(get(credits.getDataString()).contains("<h1>Credits</h1>"));
		for (String key : new String[] { "contactUs", "giveFeedback" }) {
			tap(key);
			// The started intent carries the mail intent in EXTRA_INTENT, so the ACTION_SEND
			// details are read from there.
			Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("feedback@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			// The subject ends with the appVersion string for both entries.
			assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.getString(R.string.appVersion)));
		}
	}

	@Test
	public void notificationAndColourSettingsReachTheNotification() {
		open("someone");
		// Clearing first makes the notification at index 0 below the one this test posts.
		NotificationHelper.getInstance(app).clearNotifications();
		tap("super_silent");
		tap("disable_colorful_users");
		// %d takes the message count, so one message gives "Chat (1)".
		setText("notification_title", "Chat (%d)");
		setText("notification_text", "%d of %s"); // unusable: the default text stays
		tap("notification_icon");
		// Item 1 of the icon list is the choice expected to give the single-user chat drawable
		// asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();

		PrefManager prefs = PrefManager.getInstance(app);
		assertTrue(prefs.isDisabledColorfulUsers());
		NotificationHelper.getInstance(app).notify(ChatMessage.createChatMessage("a@chatserver.example", "b@chatserver.example", "hi"), false);
		// Two seconds of main-looper time let any delayed posting of the notification run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Chat (1)", shadowOf(n).getContentTitle().toString());
		// The text was rejected, so the default form is used: for one message, "1 new messages".
		assertEquals("1 new messages", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.ic_drawer_single_user_chat, n.getSmallIcon().getResId());
		// super_silent must leave both the sound and vibrate default bits clear.
		assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	/**
	 * The EditTextPreference dialog is opened by tapping, then text is typed into its EditText and
	 * confirmed with the positive button, since the value is only stored on confirm.
	 */
	private void setText(String key, String text) {
		tap(key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
