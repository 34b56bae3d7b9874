/*
 * Loads the default room list in the background as a JSON array and turns each object into a
 * ChatUser. Any failure returns null, which the fragment shows as its retry button.
 */
package co.calvitro.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import co.calvitro.extras.Constants;
import co.calvitro.objects.ChatUser;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopularRoomsFragmentLoader extends AsyncTaskLoader<ArrayList<ChatUser>> {

	public PopularRoomsFragmentLoader(Context context) {
		super(context);
	}

	@Override
	public ArrayList<ChatUser> loadInBackground() {
		try {
			// maxAge of five minutes lets OkHttp reuse a cached reply younger than that instead of
			// fetching again.
			Request req = new Request.Builder().url("http://rooms.example/xmpp/v2/muc_get_default_rooms.php")
					.cacheControl(new CacheControl.Builder().maxAge(5, TimeUnit.MINUTES).build()).build();
			JSONArray array = new JSONArray(Constants.getClient(getContext()).newCall(req).execute().body().string());
			int size = array.length();
			ArrayList<ChatUser> list = new ArrayList<ChatUser>(size);
			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				ChatUser room = new ChatUser(obj);
				list.add(room);
			}
			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
