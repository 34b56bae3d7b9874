package co.calvitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: runs the app from its launcher activity SplashActivity under Robolectric, doing the
 * host's part only, and prints which screen opened and what it shows. With -Dstart.user and
 * -Dstart.password the app is logged in first, as after a registration.
 * Run: bash stubs/start.sh && mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String user = System.getProperty("start.user"), password = System.getProperty("start.password");
		if (user != null) loginAndStartService(user, password);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent("co.calvitro.im.launch")).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		if (user != null) waitFor("contacts loaded", () -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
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
