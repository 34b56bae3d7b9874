/*
 * Screen that loads the logged-in user's profile as JSON over HTTP, fills text fields and spinners
 * from it, and posts the edited values back as a multipart form. LoadProfile runs once from
 * onCreate. SaveProfile runs from the Save menu item or from the back-press dialog. A snapshot
 * string of every field is taken after the load and after each successful save, and back-press
 * compares against it to decide whether to ask about unsaved changes. Age is stored as a spinner
 * position offset by 16, subtracted on load and added on save.
 */
package co.calvitro.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;

import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.BaseActivity;
import co.calvitro.extras.Constants;
import co.calvitro.objects.ChatUser;
import co.calvitro.ui.AvatarPickerFragment;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {
	ProgressBar pBar;
	ScrollView scroll;
	EditText realname, about, email, phone;
	Spinner relationship, gender, country, interestedIn, age;
	AvatarPickerFragment avatar;
	/**
	 * defaultHash stays null until a load succeeds, which makes hasChanged report false.
	 * profile_url is both the GET address and the key later removed from the HTTP cache.
	 */
	String profile_url, defaultHash;
	private PrefManager prefs;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.activity_profile_edit);
		this.prefs = PrefManager.getInstance(this);
		setTitle("Edit Profile");
		updateToolbarColor();
		scroll = (ScrollView)findViewById(R.id.scrollView1);
		pBar = (ProgressBar)findViewById(R.id.progressBar1);
		avatar = (AvatarPickerFragment)getSupportFragmentManager().findFragmentById(R.id.user_avatar);
		realname = (EditText)findViewById(R.id.name);
		about = (EditText)findViewById(R.id.about);
		age = (Spinner)findViewById(R.id.age);
		email = (EditText)findViewById(R.id.email);
		phone = (EditText)findViewById(R.id.phone);
		relationship = (Spinner)findViewById(R.id.relationship);
		gender = (Spinner)findViewById(R.id.gender);
		country = (Spinner)findViewById(R.id.country);
		interestedIn = (Spinner)findViewById(R.id.interestedIn);
		// Built from the first element of the stored login pair. After a save, the cache entry is
		// matched against this exact string.
		profile_url = "https://profiles.example/xmpp/v3/profile.php?username=" + prefs.getLogin().first;
		// Starts the fetch at once. Fields are filled in onPostExecute on the UI thread, while the
		// form stays hidden behind the progress bar.
		new LoadProfile().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Item id 1 is the value onOptionsItemSelected switches on.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 1, "Save"), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
				// The event still falls through to super, so the click is not reported as consumed
				// here.
				new SaveProfile().execute();
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the profile off the UI thread. It yields null on any exception, on a non-2xx status
	 * or on a body that is not a JSON object.
	 */
	private class LoadProfile extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject success = null;
			try
			{
				Response rsp = Constants.getClient(EditProfileActivity.this).newCall(
					new Request.Builder().url(profile_url).build()
				).execute();
				if (rsp.isSuccessful())
					success = new JSONObject(rsp.body().string());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return success;
		}
		@Override
		protected void onPreExecute()
		{
			pBar.setVisibility(View.VISIBLE);
			scroll.setVisibility(View.GONE);
		}
		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (result != null)
			{
				int savedAge = result.optInt("age", 0);
				// A missing or zero age selects the first entry. Otherwise position = age - 16, so
				// age 25 selects position 9, which SaveProfile turns back into 25.
				if (savedAge == 0)
					age.setSelection(0);
				else
					age.setSelection(savedAge - 16);
				realname.setText(result.optString("realname", ""));
				about.setText(result.optString("about", ""));
				email.setText(result.optString("email", ""));
				phone.setText(result.optString("phone", ""));
				// The spinner codes go through the helper below so an out-of-range value cannot
				// select past the adapter's end.
				setSelection(gender, result.optInt("gender", 0));
				setSelection(relationship, result.optInt("relationship", 0));
				setSelection(interestedIn, result.optInt("interestedIn", 0));
				setSelection(country, result.optInt("country", 0));
				String url = result.optString("avatar", "");
				// An empty or absent avatar leaves the picker's own default in place.
				if (!url.equals(""))
					avatar.setSelectedAvatar(url);
			}
			else
			{
				// Nothing to edit: saving the empty form would overwrite the stored profile.
				EditProfileActivity.this.showToast("Unable to load profile. Please check your internet connection");
				finish();
				return;
			}
			pBar.setVisibility(View.GONE);
			scroll.setVisibility(View.VISIBLE);
			// The snapshot is taken after the fields are filled, so loaded values do not count as
			// edits.
			defaultHash = buildHash();
		}

		/**
		 * Treats any code at or above the entry count as position 0. For example, country 300 with
		 * 250 entries selects position 0.
		 */
		private void setSelection(Spinner spinner, int pos)
		{
			int count = spinner.getAdapter().getCount();
			spinner.setSelection(pos >= count ? 0 : pos);
		}
	}

	/**
	 * The multipart request is assembled in the constructor, which runs on the thread that creates
	 * the task (the UI thread here), because it reads widget values. doInBackground only sends it.
	 */
	private class SaveProfile extends AsyncTask<Void, Void, ChatUser>
	{

		Request req;

		public SaveProfile()
		{
			String currentUrl = avatar.getCurrentAvatarUrl();
			Log.i("ChatApp", "currentUrl:" + currentUrl);
			MultipartBuilder form = new MultipartBuilder();
			form.type(MultipartBuilder.FORM);
			// Three cases: no avatar sends an empty avatar value; a value not starting with "http"
			// is treated as a local path and uploaded as a JPEG, with no avatar part at all if the
			// file is missing; a URL is sent back as text.
			if (currentUrl == null)
			{
				form.addFormDataPart("avatar", "");
			}
			else if (!currentUrl.startsWith("http"))
			{
				File file = new File(currentUrl);
				if (file != null && file.exists())
					form.addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
			}
			else
			{
				form.addFormDataPart("avatar", currentUrl);
			}
			form.addFormDataPart("username", prefs.getLogin().first);
			form.addFormDataPart("password", prefs.getLogin().second);
			// Inverts the load offset: position 0 is sent as 16 and position 9 as 25.
			form.addFormDataPart("age", String.valueOf(age.getSelectedItemPosition() + 16));
			form.addFormDataPart("realname", realname.getText().toString());
			form.addFormDataPart("about", about.getText().toString());
			form.addFormDataPart("email", email.getText().toString());
			form.addFormDataPart("phone", phone.getText().toString());
			// The spinner choices are sent as raw positions, which are the same integers
			// LoadProfile reads back.
			form.addFormDataPart("relationship", String.valueOf(relationship.getSelectedItemPosition()));
			form.addFormDataPart("gender", String.valueOf(gender.getSelectedItemPosition()));
			form.addFormDataPart("interestedIn", String.valueOf(interestedIn.getSelectedItemPosition()));
			form.addFormDataPart("country", String.valueOf(country.getSelectedItemPosition()));
			Request.Builder builder = new Request.Builder();
			builder.url("https://profiles.example/xmpp/v3/profile.php");
			builder.post(form.build());
			this.req = builder.build();
		}
		@Override
		protected void onPreExecute()
		{
			pBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected ChatUser doInBackground(Void... params)
		{
			ChatUser updatedProfile = null;
			try
			{
				// The body is parsed whatever the status code. Any exception, including a body
				// that is not valid JSON, leaves the result null and leads to the error toast.
				Response rsp = Constants.getClient(EditProfileActivity.this).newCall(req).execute();
				String result = rsp.body().string();
				Log.i("ChatApp", result);
				updatedProfile = new ChatUser(new JSONObject(result));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return updatedProfile;
		}
		@Override
		protected void onPostExecute(ChatUser user)
		{
			pBar.setVisibility(View.GONE);
			if (user != null)
			{
				EditProfileActivity.this.showToast("Profile updated");
				try
				{
					// Drops the cached GET for profile_url so the next LoadProfile fetches fresh
					// data and not the pre-save response. Only the first matching entry is
					// removed.
					Iterator<String> iter = Constants.getClient(EditProfileActivity.this).getCache().urls();
					while (iter.hasNext())
					{
						String savedurl = iter.next();
						if (savedurl.equals(profile_url))
						{
							iter.remove();
							break;
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				user.saveToSharedPreference(prefs.getSharedPrefs());
				// Re-snapshots after a successful save so that a later back-press finishes without
				// prompting.
				defaultHash = buildHash();
			}
			else
			{
				EditProfileActivity.this.showToast("Unable to update profile. Please check your internet connection");
			}
		}
	}

	/**
	 * Joins the current avatar value, the text fields and the spinner positions with no
	 * separators. Only string equality with defaultHash is ever used. A null avatar is appended as
	 * "null".
	 */
	private String buildHash()
	{
		StringBuilder hashFactory = new StringBuilder();
		hashFactory.append(this.avatar.getCurrentAvatarUrl());
		hashFactory.append(this.realname.getText().toString());
		hashFactory.append(this.age.getSelectedItemPosition());
		hashFactory.append(this.about.getText().toString());
		hashFactory.append(this.email.getText().toString());
		hashFactory.append(this.phone.getText().toString());
		hashFactory.append(this.relationship.getSelectedItemPosition());
		hashFactory.append(this.gender.getSelectedItemPosition());
		hashFactory.append(this.interestedIn.getSelectedItemPosition());
		hashFactory.append(this.country.getSelectedItemPosition());
		return hashFactory.toString();
	}

	@Override
	public void onBackPressed()
	{
		if (hasChanged())
		{
			// Choosing Save only starts SaveProfile and does not finish the activity, so the user
			// stays on the form. Choosing Discard closes it.
			new AlertDialog.Builder(this).setTitle("Save changes ?").setMessage("Save changes made to the profile ?").setPositiveButton("Save", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					new SaveProfile().execute();
				}
			}).setNegativeButton("Discard", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
					EditProfileActivity.this.finish();
				}
			}).create().show();
		}
		else
		{
			this.finish();
		}
	}

	private boolean hasChanged()
	{
		// Before the first successful load there is no snapshot, so back-press finishes without a
		// prompt.
		return defaultHash != null && !defaultHash.equals(buildHash());
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("ChatApp", "result in parent");
		// Passes the result to the avatar picker fragment in addition to the super call.
		this.avatar.onActivityResult(requestCode, resultCode, data);
	}
}
