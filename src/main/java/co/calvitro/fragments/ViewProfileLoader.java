/*
 * Fetches another user's profile JSON through the app's shared OkHttp client and keeps the last
 * result. The caller sets the query with setUsername, then starts the loader; onStartLoading
 * either hands back the kept result or forces a fetch on a background thread, and deliverResult
 * stores whatever arrives.
 */
package co.calvitro.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import co.calvitro.extras.Constants;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Loads a user's profile (JSON) from the app's server; the viewer's name and location let the
 * server add the distance between the two. Null on failure.
 */
public class ViewProfileLoader extends AsyncTaskLoader<JSONObject> {

	private static final String PROFILE_URL = "http://chatservice.example/xmpp/v3/profile.php";
	private String username, selfUsername;
	private double latitude, longitude;
	private JSONObject result;

	public ViewProfileLoader(Context context) {
		super(context);
	}

	/**
	 * Call before the loader starts; if username stays null, loadInBackground returns null without
	 * a request.
	 */
	public void setUsername(String username, String selfUsername, double latitude, double longitude) {
		this.username = username;
		this.selfUsername = selfUsername;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected void onStartLoading() {
		// A kept result is handed back without a new request, so starting again does not refetch.
		if (result != null) deliverResult(result);
		else forceLoad();
	}

	@Override
	public JSONObject loadInBackground() {
		if (username == null) return null;
		try {
			HttpUrl.Builder url = HttpUrl.parse(PROFILE_URL).newBuilder().addQueryParameter("username", username);
			if (selfUsername != null) url.addQueryParameter("self_username", selfUsername);
			// Coordinates are always sent: 0.0 and 0.0 when setUsername never set them.
			url.addQueryParameter("latitude", String.valueOf(latitude)).addQueryParameter("longitude", String.valueOf(longitude));
			Response response = Constants.getClient(getContext()).newCall(new Request.Builder().url(url.build()).build()).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				return null;
			}
			return new JSONObject(response.body().string());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void deliverResult(JSONObject data) {
		// The result is kept even while stopped, so the next onStartLoading can deliver it.
		result = data;
		if (isStarted()) super.deliverResult(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Dropping the result makes the next start fetch again.
		result = null;
	}
}
