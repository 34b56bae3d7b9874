/*
 * Counts app launches in shared preferences and periodically asks the user to rate the app. Each
 * constructor increments and saves the stored count, then calls showDialog, which shows a dialog
 * when the count is a multiple of APP_LAUNCH and the user has not opted out. Choosing to rate, or
 * ticking the checkbox and choosing later, sets the opt-out flag, after which showDialog does
 * nothing.
 */
package com.melsalix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

public class MarketRating {
	private final Context context;
	private final SharedPreferences prefs;
	private int launchCount;
	// the dialog is shown on every APP_LAUNCH-th launch
	private static int APP_LAUNCH = 5;
	Resources r;
	
	/**
	 * Each getter pairs with a setter overload on the same preference key; the setters return
	 * commit()'s success flag.
	 */
	public int launchCount() {
		return prefs.getInt("launchCount", 0);
	}
	
	public boolean launchCount(int count) {
		return prefs.edit().putInt("launchCount", count).commit();
	}

	public long lastDialogShown() {
		return prefs.getLong("marketRatingLastDialogShown", 0);
	}

	public boolean lastDialogShown(Long time) {
		return prefs.edit().putLong("marketRatingLastDialogShown", time).commit();
	}
	
	
	public boolean hasUserRequestedNotToDisturb() {
		return prefs.getBoolean("marketRatingHasRequestedNotToDisturb", false);
	}
	
	public boolean hasUserRequestedNotToDisturb(boolean request) {
		return prefs.edit().putBoolean("marketRatingHasRequestedNotToDisturb", request).commit();
	}
	
	public MarketRating(Context ctx) {
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		r = context.getResources();

		launchCount = launchCount() + 1;
		launchCount(launchCount);
		showDialog();
	}

	public MarketRating(Context ctx, int launches) {
		context = ctx;
		// APP_LAUNCH is static, so this also changes the period for every later instance; it must
		// be nonzero because showDialog uses it as a modulus.
		APP_LAUNCH = launches;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		r = context.getResources();
		
		launchCount = launchCount() + 1;
		launchCount(launchCount);
		showDialog();
	}
	
	public void showDialog() {
		if(!hasUserRequestedNotToDisturb()) {
			// With APP_LAUNCH 5, launches 5, 10, 15 and so on show the dialog.
			if (launchCount % APP_LAUNCH == 0) {
				final CheckBox check =  new CheckBox(context);
				check.setText("Do not show this message again");
				check.setChecked(false);
				// 16 dp of padding around the checkbox, converted to pixels for this screen.
				int px = (int) Utils.dipToPixels(context, 16);
						
				FrameLayout frame = new FrameLayout(context);
				frame.setPadding(px, px, px, px);
				frame.addView(check);
				AlertDialog.Builder diag = new AlertDialog.Builder(context)
					.setMessage(r.getString(R.string.marketRatingMessage))
					.setView(frame)
					.setTitle("Like Us ?")
					.setPositiveButton("Alright", new DialogInterface.OnClickListener() {
                    	
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Rating opts out whatever the checkbox state.
			    			hasUserRequestedNotToDisturb(true);

			    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			    			context.startActivity(Intent.createChooser(i, "Lets Go"));
			    			dialog.dismiss();
			    		}
			    	})
			    	.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			    		
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Only a ticked checkbox opts out; otherwise the dialog returns at the
			    			// next multiple of APP_LAUNCH.
			    			if(check.isChecked()) {
			    				hasUserRequestedNotToDisturb(true);
			    			}
			    			
			    			dialog.dismiss();
			    		}
			    	});
			
				diag.create().show();
			}
		}
	}
}
