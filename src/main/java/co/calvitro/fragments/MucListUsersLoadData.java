/*
 * Background loader that fetches a room's participants over HTTP and parses them into ChatUser
 * objects. setRoomJid must be called first. The JID is URL-encoded as the jid query parameter, so
 * "room@conf" is sent as "room%40conf". The response must be a JSON object whose "data" array
 * holds one object per user. Network and JSON errors are logged and return null, which
 * MucListUsers shows as an empty list.
 */
package co.calvitro.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import co.calvitro.extras.Constants;
import co.calvitro.objects.ChatUser;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucListUsersLoadData extends AsyncTaskLoader<ArrayList<ChatUser>> {

	String roomJid;

	public MucListUsersLoadData(Context context) {
		super(context);
	}

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}

	@Override
	public ArrayList<ChatUser> loadInBackground() {
		try {
			String url = "http://chat.example/xmpp/muc_get_room_users.php?jid="
					+ URLEncoder.encode(roomJid, "UTF-8");
			Log.i("CalviTro",url);
			String page = Constants.getClient(getContext())
					.newCall(new Request.Builder().url(url).build()).execute()
					.body().string();

			JSONObject obj = new JSONObject(page);
			JSONArray array = obj.getJSONArray("data");
			int size = array.length();
			// Presized to the array length, one ChatUser per JSON element, in response order.
			ArrayList<ChatUser> list = new ArrayList<>(size);

			for (int index = 0; index < size; index++) {
				JSONObject ob = array.getJSONObject(index);
				list.add(new ChatUser(ob));
			}

			return list;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
