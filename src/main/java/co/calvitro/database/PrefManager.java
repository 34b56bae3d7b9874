package co.calvitro.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import co.calvitro.R;
import co.calvitro.extras.Utils;

import java.io.File;

/**
 * The app's settings and session, kept in the default SharedPreferences so that the preference
 * screen (xml/settings.xml) and this class share the same keys.
 */
public class PrefManager {

	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_NOTIFICATION_TEXT = "notification_text";
	public static final String KEY_NOTIFICATION_TITLE = "notification_title";
	public static final String KEY_NOTIFICATION_ICON = "notification_icon";
	public static final String KEY_NOTIFICATION_SOUND = "notification_sound";
	public static final String KEY_NOTIFICATION_VIBRATE = "notification_vibrate";
	public static final String KEY_DISABLE_COLORFUL_USERS = "disable_colorful_users";
	public static final String KEY_SUPER_SILENT = "super_silent";
	/** The CheckBoxPreference of SettingsActivity: checked means unsubscribed. */
	public static final String KEY_RANDOM_STRANGER = "randomStranger";
	/** Profile keys written by ChatUser.saveToSharedPreference (besides "username"). */
	private static final String[] PROFILE_KEYS = { "age", "about", "gender", "counter", "interestedIn", "email", "phone" };

	private static PrefManager instance;
	private final Context context;
	private final SharedPreferences prefs;

	private PrefManager(Context context) {
		this.context = context.getApplicationContext();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static synchronized PrefManager getInstance(Context context) {
		if (instance == null) {
			instance = new PrefManager(context);
		}
		return instance;
	}

	public SharedPreferences getSharedPrefs() {
		return prefs;
	}

	/** Stores the login; null, null logs out. The cached own profile goes with a change of user. */
	public void saveLogin(String username, String password) {
		SharedPreferences.Editor editor = prefs.edit();
		if (username == null || !username.equals(prefs.getString(KEY_USERNAME, null))) {
			for (String key : PROFILE_KEYS) {
				editor.remove(key);
			}
		}
		if (username == null) {
			editor.remove(KEY_USERNAME).remove(KEY_PASSWORD);
		} else {
			editor.putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password);
		}
		editor.commit();
	}

	/** Username and password; both null when logged out. */
	public Pair<String, String> getLogin() {
		return new Pair<>(prefs.getString(KEY_USERNAME, null), prefs.getString(KEY_PASSWORD, null));
	}

	public String getSelfJid() {
		String username = getLogin().first;
		return username == null ? null : Utils.fromUsernameToJid(username);
	}

	/** The XMPP resource of this client. */
	public String getResource() {
		return "Android";
	}

	/** True when the own profile was fetched and saved (ChatUser.saveToSharedPreference). */
	public boolean hasProfile() {
		return prefs.contains("gender") && prefs.contains("counter");
	}

	public Double getLatitude() {
		return Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0));
	}

	public Double getLongitude() {
		return Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0));
	}

	public void setLatLong(double latitude, double longitude) {
		prefs.edit().putLong(KEY_LATITUDE, Double.doubleToRawLongBits(latitude))
				.putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(longitude)).commit();
	}

	public boolean hasLocation() {
		return prefs.contains(KEY_LATITUDE) && prefs.contains(KEY_LONGITUDE);
	}

	/** Stores the newest last known location of the enabled providers, if there is one. */
	public void updateLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return;
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			} catch (SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (best != null) setLatLong(best.getLatitude(), best.getLongitude());
	}

	/** Folder where received and taken files are kept. */
	public File getSaveLocation() {
		File dir = context.getExternalFilesDir("received");
		if (dir == null) dir = new File(context.getFilesDir(), "received");
		dir.mkdirs();
		return dir;
	}

	public void setSilence(boolean silent) {
		prefs.edit().putBoolean(KEY_SUPER_SILENT, silent).commit();
	}

	public boolean isSuperSilent() {
		return prefs.getBoolean(KEY_SUPER_SILENT, false);
	}

	public boolean isDisabledColorfulUsers() {
		return prefs.getBoolean(KEY_DISABLE_COLORFUL_USERS, false);
	}

	public boolean is_unsubscribed_from_random_stranger_programme() {
		return prefs.getBoolean(KEY_RANDOM_STRANGER, false);
	}

	/** A format string taking the unread count; the default when the stored one is not usable. */
	private String getFormat(String key, String def) {
		String format = prefs.getString(key, def);
		try {
			String.format(format, 1);
			return format;
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String getNotificationText() {
		return getFormat(KEY_NOTIFICATION_TEXT, "%d new messages");
	}

	public String getNotificationTitle() {
		return getFormat(KEY_NOTIFICATION_TITLE, "Calvitro");
	}

	/** Small icon chosen by the notification_icon list: "0" app icon (default), "1" chat bubble. */
	public int getNotificationIcon() {
		return "1".equals(prefs.getString(KEY_NOTIFICATION_ICON, "0")) ? R.drawable.ic_drawer_single_user_chat
				: R.drawable.ic_launcher;
	}

	public boolean useSoundInNotifcation() {
		return prefs.getBoolean(KEY_NOTIFICATION_SOUND, true) && !isSuperSilent();
	}

	public boolean useVibrationInNotification() {
		return prefs.getBoolean(KEY_NOTIFICATION_VIBRATE, true) && !isSuperSilent();
	}
}
