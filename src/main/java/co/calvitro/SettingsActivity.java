/*
 * Builds the settings screen from a preference XML resource and sends taps on its entries to other
 * screens, a logout flow, or a background subscription request. Most entries share this activity's
 * onPreferenceClick, which switches on the preference key; logout and the random-stranger checkbox
 * have their own listeners. The random-stranger checkbox rejects direct changes and is set only by
 * RandomStrangerTask after the server answers true. The icon checkbox is read again from the
 * launcher state when the icon screen returns with request code 1. Notification settings are
 * reapplied whenever the activity pauses.
 */
package co.calvitro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.profile.EditProfileActivity;
import co.calvitro.services.ChatClientService;

import com.squareup.okhttp.Request;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	CheckBoxPreference enableIcon;
	PrefManager prefs;
	private CheckBoxPreference randomStranger;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);
		enableIcon = (CheckBoxPreference) findPreference("enableIcon");
		enableIcon.setOnPreferenceClickListener(this);

		setAppIconCheckBox();
		// Must be set before the random-stranger listener can fire, since that listener reads the
		// login name from it.
		prefs = PrefManager.getInstance(this);

		findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(SettingsActivity.this).setTitle("Logout ?").setMessage("Are you sure you want to log out of the app ?").setPositiveButton("Logout", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stops the chat service and saves a null login; SplashActivity reads
							// a null login name as logged out and routes to the login or icon
							// screen.
							stopService(new Intent(SettingsActivity.this, ChatClientService.class));
							PrefManager.getInstance(SettingsActivity.this).saveLogin(null, null);
							dialog.dismiss();
							Intent i = new Intent(SettingsActivity.this, LoginOrRegisterActivity.class);
							// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the
							// login screen cannot return to this logged-out session's screens.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				return false;
			}
		});
		findPreference("editProfile").setOnPreferenceClickListener(this);
		findPreference("credits").setOnPreferenceClickListener(this);
		findPreference("contactUs").setOnPreferenceClickListener(this);
		findPreference("giveFeedback").setOnPreferenceClickListener(this);
		randomStranger = (CheckBoxPreference) findPreference("randomStranger");

		randomStranger.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the state the checkbox would take; ticking it passes true, which
				// becomes unsub = 1 and shows "Unsubscribing".
				boolean unsub = (Boolean) newValue;
				new RandomStrangerTask(SettingsActivity.this, unsub, prefs.getLogin().first).execute();
				// Returning false rejects the user's change, so the checkbox keeps its old state
				// until the task confirms success.
				return false;
			}
		});

	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a progress dialog, sends a GET request off the main thread, and reads the response
	 * body as a boolean that decides the toast and the checkbox state.
	 */
	private class RandomStrangerTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog pDialog;
		int unsub;
		String username;

		public RandomStrangerTask(Context context, boolean unsub, String username) {
			// Kept as 1 or 0 because it is sent as the sub query parameter.
			this.unsub = unsub ? 1 : 0;
			this.username = username;
			this.pDialog = new ProgressDialog(context);
			pDialog.setMessage(unsub ? "Unsubscribing" : "Subscribing");
		}

		@Override
		public void onPreExecute() {
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = null;
			try {
				String s = "http://service.example/xmpp/unsub_random_stranger_programme.php";
				// For username "amy" and unsub true, this appends "?u=amy&sub=1".
				s = s.concat("?u=" + username + "&sub=" + unsub);

				com.squareup.okhttp.Response r = Constants.getClient(SettingsActivity.this).newCall(new Request.Builder().url(s).build()).execute();
				// parseBoolean gives true only for the text "true" in any case; any other body
				// gives false and so the error toast.
				b = Boolean.parseBoolean(r.body().string());

			} catch (Exception e) {
				// Any network or parsing failure is reported the same way as a false answer.
				b = false;
			}

			return b;
		}

		@Override
		public void onPostExecute(Boolean b) {
			pDialog.dismiss();
			if (b) {
				showToast(unsub == 1 ? "Unsubscribed" : "Subscribed");
				// The only place the checkbox changes; it ends ticked after a confirmed
				// unsubscribe.
				randomStranger.setChecked(unsub == 1);

			} else {
				showToast("Error occurred");
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void setAppIconCheckBox() {
		// Inverted: the box is ticked when launcher_icon_enabled returns false.
		enableIcon.setChecked(!Utils.launcher_icon_enabled(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one used when opening the icon screen from onPreferenceClick; the
		// result code is ignored and the box is always refreshed.
		switch (requestCode) {
			case 1:
				setAppIconCheckBox();
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys come from the preferences registered in onCreate; logout has its own listener and
		// never reaches here.
		switch (preference.getKey()) {
			case "enableIcon":
				Intent settings = new Intent(SettingsActivity.this, RemoveOrKeepLaunchIconActivity.class);
				// Tells the icon screen it was opened from settings rather than from first launch.
				settings.putExtra("intentFromSettings", true);
				startActivityForResult(settings, 1);
				break;
			case "editProfile":
				startActivity(new Intent(this, EditProfileActivity.class));
				break;
			case "credits":
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://service.example/xmpp/credits.php"));
				startActivity(i);

				break;
			case "giveFeedback":
				startActivity(Intent.createChooser(mail_intent(), "Give feedback"));
				break;
			case "contactUs":
				startActivity(Intent.createChooser(mail_intent(), "Contact Us"));
				break;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, including when this screen opens another one, so notification
		// changes apply without waiting for the screen to close.
		NotificationHelper.getInstance(this).updateNotificationSpecs();
	}

	/**
	 * Builds a send intent to the feedback address whose subject carries the appVersion string;
	 * both feedback and contact entries wrap it in a chooser.
	 */
	private Intent mail_intent() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		String[] email = new String[] { "feedback@service.example" };
		i.putExtra(Intent.EXTRA_EMAIL, email);
		i.putExtra(Intent.EXTRA_SUBJECT, "Swap v" + getString(R.string.appVersion));
		i.putExtra(Intent.EXTRA_TEXT, "");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
}
