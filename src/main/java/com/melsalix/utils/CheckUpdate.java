/*
 * Checks a remote JSON document for a newer app version at most once per interval and offers a
 * download dialog when one is found. The constructor gates the check on a timestamp in default
 * shared preferences and starts the Check task. Its background step fetches the text and parses it
 * into an UpdateObj; its UI-thread step compares the version with the local versionCode resource
 * and calls showAlertDialog. Any fetch or parse failure yields null and no dialog.
 */
package com.melsalix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {
	/**
	 * Three days in milliseconds: 1000 * 60 * 60 * 24 * 3 = 259,200,000.
	 */
	public static final Long DEFAULT_UPDATE_INTERVAL = new Long(1000L * 60 * 60 * 24 * 3);

	class UpdateObj {
		public String title;
		public String message;
		public String button1;
		public String button2;
		public String downloadLink;
		public int version;
	}

	Context ctx;

	public CheckUpdate(Context ctx, Long updateCheckInterval) {
		this.ctx = ctx;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Defaults to 0 when never stored, so the time since the last check counts as the whole
		// epoch time.
		Long lastChecked = prefs.getLong("lastUpdateChecked", new Long(0));
		Long tmpLong = System.currentTimeMillis() - lastChecked;

		if (System.currentTimeMillis() - updateCheckInterval > lastChecked) {
			new Check().execute();
			// Stored as soon as the task starts, not when it succeeds, so a failed fetch still
			// waits a full interval before the next try.
			prefs.edit().putLong("lastUpdateChecked", System.currentTimeMillis())
					.commit();
		}
	}

	private void showAlertDialog(final UpdateObj update) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(update.message);
		if (update.title != null)
			builder.setTitle(update.title);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(update.downloadLink));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(Intent.createChooser(i, "Lets Go"));
			}
		};
		
		builder.setPositiveButton(update.button1, listener);
		builder.setNegativeButton(update.button2, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public UpdateObj parseJson(String text) throws JSONException {
		UpdateObj update = new UpdateObj();

		JSONObject jObj = new JSONObject(text);
		// getString and getInt throw JSONException when a key is absent, so all six keys must be
		// present or no update is reported.
		update.downloadLink = jObj.getString("downloadLink");
		update.button1 = jObj.getString("button1");
		update.button2 = jObj.getString("button2");
		update.message = jObj.getString("message");
		update.title = jObj.getString("title");
		update.version = jObj.getInt("version");

		return update;
	}

	public class Check extends AsyncTask<Void, Void, UpdateObj> {

		@Override
		protected UpdateObj doInBackground(Void... params) {
			UpdateObj obj = null;

			try {
				String url = ctx.getResources().getString(R.string.updateCheckUrl);
				InputStream in = new URL(url).openStream();
				InputStreamReader is = new InputStreamReader(in);
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(is);
				String read = br.readLine();

				// Lines are concatenated without separators before parsing.
				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
				br.close();
				
				obj = parseJson(sb.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return obj;
		}

		@Override
		protected void onPostExecute(UpdateObj u) {
			if (u != null) {
				int version = Integer.parseInt(ctx.getResources().getString(R.integer.versionCode));
				// Only a strictly higher remote version shows the dialog; e.g. remote 12 against
				// local 11 shows it, 11 against 11 does not.
				if (u.version > version) {
					showAlertDialog(u);
				}

			}
		}
	}
}
