package co.calvitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app from its launcher activity SplashActivity under Robolectric, doing the
 * host's part only (starting and binding the app's service, idling the main looper), and prints
 * which screen opened and what it shows. With -Dstart.user and -Dstart.password the login screen is
 * filled in and submitted (a new name registers, a taken one logs in) and the app goes on.
 * Run: bash stubs/start.sh && mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user"), password = System.getProperty("start.password");
		Activity screen = next(Robolectric.buildActivity(SplashActivity.class, new Intent("co.calvitro.im.launch")).setup().get());
		if (user != null && screen instanceof LoginOrRegisterActivity) {
			show(screen);
			((TextView) screen.findViewById(R.id.editText1)).setText(user);
			((TextView) screen.findViewById(R.id.editText2)).setText(password);
			screen.findViewById(R.id.button1).performClick();
			final Activity form = screen;
			waitFor("the server's answer", () -> form.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			if (error != null) {
				System.out.println("Error shown: " + shadowOf(error).getMessage());
				return;
			}
			screen = next(next(screen));
		}
		final Activity shown = screen;
		if (shown instanceof ChatActivity)
			waitFor("contacts loaded", () -> shown.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		show(shown);
	}

	/** Opens the activity the given one started, creating the service first if the app started it. */
	@SuppressWarnings("unchecked")
	private Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (shadowOf(app).getNextStartedService() != null) startService();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void show(Activity screen) {
		System.out.println("Screen opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
