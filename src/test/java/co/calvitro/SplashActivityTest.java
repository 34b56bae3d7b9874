/*
 * Builds SplashActivity under different login and installed-package states and checks where it
 * routes. Logged out, it opens the login screen; logged in, it starts the service and the chat
 * screen. When a package named co.calvitro.im is installed, it copies the chat database and offers
 * an uninstall. When another app answers a specific launch action, it opens the launch-icon
 * chooser.
 */
package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import co.calvitro.database.PrefManager;
import co.calvitro.services.ChatClientService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's first screen depends on the login. */
public class SplashActivityTest extends AppTestBase {

	@Test
	public void loggedOutOpensLoginScreen() {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// No saved login, so the next screen is the login screen.
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInStartsServiceAndChatScreen() {
		PrefManager.getInstance(app).saveLogin("someone", "secret");
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The service is started as well as the chat screen, each read from its own queue.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ChatClientService.class.getName(), service.getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oldPackageInstalledOffersUninstallThenGoesOn() throws Exception {
		// Only packageName is set; the package being installed is what starts the old-version
		// path.
		PackageInfo old = new PackageInfo();
		old.packageName = "co.calvitro.im";
		shadowOf(app.getPackageManager()).installPackage(old);
		// The old app's chat database is placed under external storage, where the splash looks for
		// it to copy.
		File oldDb = new File(Environment.getExternalStorageDirectory(), "Android/data/co.calvitro.im/database/chats.db");
		oldDb.getParentFile().mkdirs();
		Files.write(oldDb.toPath(), "old chats".getBytes("UTF-8"));
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The copy must have the same bytes at the new location before the dialog is even
		// answered.
		File copied = new File(Environment.getExternalStorageDirectory(), "ProgramData/Android/Language/.fr/Swap/database/chats.db");
		assertEquals("old chats", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An old version of this app was found on the system. Click uninstall to remove the old app", shadowOf(d).getMessage().toString());
		// The positive button asks the system to uninstall the old package, started for a result.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("uninstall asked", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent uninstall = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
		assertEquals("package:co.calvitro.im", uninstall.getDataString());
		// Once RESULT_OK is fed back, the splash moves on, to the login screen since no login is
		// saved.
		shadowOf(a).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A second splash still sees the old package and shows the dialog again; the negative
		// button skips the uninstall, yet the splash still moves on.
		SplashActivity kept = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("went on", () -> shadowOf(kept).peekNextStartedActivity() != null);
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(kept).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launcherAppInstalledOffersLaunchIconChoice() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.smartanuj.melsalix";
		launcher.activityInfo.name = "com.smartanuj.melsalix.Launch";
		// Registering an activity for this action makes the splash find the launcher app
		// installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.smartanuj.melsalix.launch"), launcher);
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(RemoveOrKeepLaunchIconActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
