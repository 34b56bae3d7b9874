/*
 * Checks CheckUpdate against the live update server: the test posts a release newer than both the
 * server's current one and the app's own version code, then checks the dialog's text and that its
 * positive button opens the release link. A second check made right after must show no new dialog
 * within the interval.
 */
package com.melsalix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import co.calvitro.AppTestBase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check offers a newer release once per interval. */
public class CheckUpdateTest extends AppTestBase {

	/**
	 * Sends form data with a POST, which setDoOutput(true) selects, and fails unless the server
	 * answers 200.
	 */
	static void post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void newerReleaseShowsUpdateDialogOncePerInterval() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = activity.getString(R.string.updateCheckUrl);
		int mine = activity.getResources().getInteger(R.integer.versionCode);
		// One more than the larger of the server's and the app's version is always newer than
		// both.
		int version = Math.max(new JSONObject(get(url)).getInt("version"), mine) + 1;
		String link = "http://apps.example/index.php?app=co.calvitro&v=" + version;
		post(url, "version=" + version + "&title=" + enc("Version " + version) + "&message=" + enc("Now faster") + "&downloadLink=" + enc(link));

		new CheckUpdate(activity, CheckUpdate.DEFAULT_UPDATE_INTERVAL);
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version " + version, shadowOf(d).getTitle().toString());
		assertEquals("Now faster", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the started activity is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent wraps the view intent in EXTRA_INTENT, and the link is read from that
		// inner intent.
		Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, view.getDataString());

		// checked a moment ago: no second check within the interval
		new CheckUpdate(activity, CheckUpdate.DEFAULT_UPDATE_INTERVAL);
		// Twenty rounds of 50 ms, one second in all, give a second check time to show a dialog;
		// the latest dialog must still be the first one.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}
}
