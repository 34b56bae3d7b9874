package com.melsalix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import co.calvitro.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate-the-app dialog every N launches. */
public class MarketRatingTest extends AppTestBase {

	private Activity activity;

	/** One launch of the app with the dialog every n launches; the dialog it showed, if any. */
	private AlertDialog launch(int n) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		new MarketRating(activity, n);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == before ? null : d;
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogEveryThirdLaunchUntilDeclinedForGoodOrRated() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(launch(3));
		assertNull(launch(3));
		AlertDialog d = launch(3);
		assertEquals(activity.getString(R.string.marketRatingMessage),
				shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_NEGATIVE); // later, box not ticked: asked again
		assertNull(launch(3));
		assertNull(launch(3));
		d = launch(3);
		((CheckBox) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setChecked(true);
		press(d, DialogInterface.BUTTON_NEGATIVE); // later, "do not show again" ticked
		for (int i = 0; i < 3; i++) assertNull(launch(3));

		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		press(launch(1), DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=co.calvitro", market.getDataString());
		assertNull(launch(1));
	}
}
