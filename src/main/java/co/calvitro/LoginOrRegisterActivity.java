/*
 * One screen that switches between creating an account and logging in. The submit handler
 * lowercases and validates the username and password, then starts RegisterTask, which posts a
 * multipart form with the credentials, a gender flag, the avatar (uploaded file or URL) and the
 * last network location, and on response code 200 saves the login and moves on to SplashActivity.
 * Separately, GrabCoolUsernames fetches suggested usernames at startup and installs CustomAdapter
 * on the username field, whose filter always yields the whole list and which the field opens on
 * focus or click. isRegister decides the labels and visible widgets, while both modes start the
 * same task.
 */
package co.calvitro;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.BaseActivity;
import co.calvitro.extras.Constants;
import co.calvitro.ui.AvatarPickerFragment;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginOrRegisterActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login_or_register);
		setTitle("Create a new account");
		setIcon(R.drawable.ic_launcher);
		// Tapping this text flips between the registration and login layouts.
		toggleRegistrationView = (TextView) findViewById(R.id.textView4);
		topTitle = (TextView) findViewById(R.id.textView1);
		toggleRegistrationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleRegistration();
			}
		});
		avatarView = (AvatarPickerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.user_avatar);
		submit = (Button) findViewById(R.id.button1);
		uedit = (AutoCompleteTextView) findViewById(R.id.editText1);
		pedit = (EditText) findViewById(R.id.editText2);
		radio = (RadioGroup) findViewById(R.id.radioGroup1);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setIndeterminate(true);
		pBar.setVisibility(View.INVISIBLE);
		// Suggestions arrive later; the username field works without them until then.
		new GrabCoolUsernames().execute();
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Lowercased before any check, so "Bob_1" is validated and sent as "bob_1".
				String u = uedit.getText().toString()
						.toLowerCase(Locale.getDefault());
				String p = pedit.getText().toString();
				if (u == null || u.equals("")) {
					uedit.setError("Username cannot be empty");
				} else if (u.length() < 3) {
					uedit.setError("Please choose a username more than 3 letters");
				}
				// username doesnt match
				else if (!u.matches(username_pattern)) {
					uedit.setError("Invalid username \nUsername cannot contain spaces or special characters");

					// password is empty
				} else if (p == null || p.equals("")) {
					pedit.setError("Password cannot be empty");
				} else {
					// "0" only for radio1; any other checked id, including -1 when none is
					// checked, gives "1".
					String s = radio.getCheckedRadioButtonId() == R.id.radio1 ? "0"
							: "1";

					String avatar = avatarView.getCurrentAvatarUrl();
					// Earlier error markers are cleared before the request starts.
					uedit.setError(null);
					pedit.setError(null);
					registrationThread(u, p, s, avatar);
				}
			}
		});
	}

	private void toggleRegistration() {
		// isRegister starts true, so the first tap switches to login mode.
		if (isRegister) { // was ready for registration , change to login
			isRegister = false;
			submit.setText("Login");
			// In login mode the avatar picker is hidden by fragment transaction and the gender
			// choice is made invisible.
			getSupportFragmentManager().beginTransaction().hide(avatarView)
					.commit();
			radio.setVisibility(View.INVISIBLE);
			toggleRegistrationView
					.setText("Don't have an account or unable to login, tap here to register for a new account");
			topTitle.setText("Login to your account and start chatting");
			setTitle("Login");

		} else { // was ready for login, change to registration
			isRegister = true;
			submit.setText("Create a new account");
			getSupportFragmentManager().beginTransaction().show(avatarView)
					.commit();
			radio.setVisibility(View.VISIBLE);
			toggleRegistrationView
					.setText("Already have an account with us ? Tap here to login");
			topTitle.setText("Create a new account and start chatting");
			setTitle("Create a new account");

		}
	}

	private void registrationThread(String u, String p, String g, String pic) {
		if (isRegister) {
			new RegisterTask(u, p, g, pic).execute();
		} else {
			new RegisterTask(u, p, g, pic).execute();
		}
	}

	public void onSuccess() {
		// The activity finishes after starting SplashActivity, so back navigation does not return
		// here.
		startActivity(new Intent(LoginOrRegisterActivity.this,
				SplashActivity.class));
		finish();
	}

	private class RegisterTask extends AsyncTask<String, Void, JSONObject> {
		String username, password, gender, avatar;

		public RegisterTask(String u, String p, String g, String a) {
			username = u;
			password = p;
			gender = g;
			// A null avatar is stored as an empty string, so the startsWith check in
			// doInBackground never sees null.
			avatar = a == null ? "" : a;
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			MultipartBuilder builder = new MultipartBuilder();
			builder.type(MultipartBuilder.FORM);
			builder.addFormDataPart("username", username);
			builder.addFormDataPart("password", password);
			builder.addFormDataPart("gender", gender);
			if (avatar == null) {
				builder.addFormDataPart("avatar", "");
			} else if (!avatar.startsWith("http")) {
				// local file: upload the image itself
				File avatarfile = new File(avatar);
				// A local path that does not point to an existing file adds no avatar part at all;
				// values beginning with "http" are sent as plain text instead.
				if (avatarfile != null && avatarfile.exists())
					builder.addFormDataPart("avatar", avatarfile.getName(),
							RequestBody.create(MediaType.parse("image/jpeg"),
									avatarfile));
			} else {
				builder.addFormDataPart("avatar", avatar);
			}
			// getSystemService and the location lookup belong to the enclosing activity, called
			// from the worker thread.
			LocationManager lManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
			Location loc = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// No recorded network fix gives null and an empty location field; otherwise the value
			// looks like "12.5:-3.25".
			if (loc != null) {
				builder.addFormDataPart("location", loc.getLatitude() + ":"
						+ loc.getLongitude());
			} else {
				builder.addFormDataPart("location", "");
			}

			JSONObject object = null;
			try {
				// Any failure, network error or non-JSON body alike, is caught and leaves object
				// null.
				Call call = Constants.getClient(LoginOrRegisterActivity.this)
						.newCall(
								new Request.Builder()
										.url("https://chat-server.example/xmpp/register_user.php")
										.post(builder.build()).build());

				Response res = call.execute();
				String ret = res.body().string();
				Log.i("AppDebug", ret);
				object = new JSONObject(ret);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPreExecute() {
			// The button stays disabled until onPostExecute re-enables it on a non-success
			// outcome.
			pBar.setVisibility(View.VISIBLE);
			submit.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			// If obj is null or lacks "code" or "msg", the exception is swallowed and the generic
			// "Error occurred" text is shown.
			int code = -1;
			String msg = "Error occurred";
			try {
				code = obj.getInt("code");
				msg = obj.getString("msg");
				// On 200 the credentials are stored and the method returns early, leaving the UI
				// disabled because the activity is finishing.
				if (code == 200) {
					PrefManager.getInstance(LoginOrRegisterActivity.this)
							.saveLogin(username, password);
					onSuccess();
					return;
				} else if (code == 404) {
					// A 404 also marks the username field with the server's message.
					uedit.setError(msg);
					showError(msg);

				}

			} catch (Exception e) {
			}
			// Every outcome other than 200 reaches here, showing the message and re-enabling the
			// button for another try.
			showError(msg);
			pBar.setVisibility(View.INVISIBLE);
			submit.setEnabled(true);

		}
	}

	AvatarPickerFragment avatarView;
	ProgressBar pBar;
	Button submit;
	EditText pedit;
	boolean isRegister = true;
	/**
	 * At least three characters, each a lowercase letter, digit, dot, hyphen, underscore or plus.
	 */
	private final String username_pattern = "^[a-z0-9\\.\\-_\\+]{3,}$";
	AutoCompleteTextView uedit;
	RadioGroup radio;
	private TextView toggleRegistrationView;
	private TextView topTitle;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);
		// Every activity result is passed on to the avatar picker fragment as well.
		avatarView.onActivityResult(requestCode, resultCode, in);
	}

	private class GrabCoolUsernames extends
			AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			try {

				// Expects a JSON array of strings; any failure returns null and no suggestions are
				// installed.
				String page = Constants
						.getPage(LoginOrRegisterActivity.this,
								"http://chat-server.example/xmpp/cool_username/suggest.php");

				JSONArray ar = new JSONArray(page);
				int len = ar.length();

				ArrayList<String> list = new ArrayList<String>(len);
				for (int i = 0; i < len; i++) {
					list.add(ar.getString(i));
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> names) {
			if (names != null) {
				CustomAdapter adapter = new CustomAdapter(
						LoginOrRegisterActivity.this,
						android.R.id.text1, names);
				uedit.setAdapter(adapter);
				uedit.setCompletionHint("Confused? We have some names for you");
				// The drop-down is opened explicitly on focus and click so suggestions appear
				// without typing.
				uedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus)
							uedit.showDropDown();
					}
				});
				uedit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						uedit.showDropDown();
					}
				});
				// The focus listener fires only on later changes, so a field already focused when
				// suggestions arrive is opened here.
				if(uedit.hasFocus())
					uedit.showDropDown();
				uedit.setThreshold(0);
			}
		}
	}

	/**
	 * Serves rows from its own copy of the names, vals, which getView and the filter both read.
	 */
	private class CustomAdapter extends ArrayAdapter<String> {
		ArrayList<String> vals;
		private LayoutInflater layoutInflater;

		public CustomAdapter(final Context context, final int resource,
				final ArrayList<String> customers) {
			super(context, resource, customers);
			// A separate copy, so the filter's result list is independent of the list the adapter
			// was built with.
			vals = new ArrayList<String>(customers.size());
			vals.addAll(customers);
			layoutInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View view = convertView;

			// Reuses a recycled row when given one and inflates the platform's one-line list item
			// otherwise.
			if (view == null) {
				view = layoutInflater.inflate(
						android.R.layout.simple_list_item_1, null);
			}

			final TextView name = (TextView) view
					.findViewById(android.R.id.text1);
			name.setText(vals.get(position));
			return view;
		}

		// always offers every suggestion, regardless of the typed text
		private Filter mFilter = new Filter() {

			@Override
			public String convertResultToString(final Object resultValue) {
				return (String) resultValue;
			}

			@Override
			protected Filter.FilterResults performFiltering(
					final CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				results.values = vals;
				results.count = vals.size();

				return results;
			}

			@Override
			protected void publishResults(final CharSequence constraint,
					final Filter.FilterResults results) {

			}
		};

		@Override
		public Filter getFilter() {
			// Returning this filter makes the field use it in place of ArrayAdapter's default
			// prefix filter.
			return mFilter;
		}

	}
}
