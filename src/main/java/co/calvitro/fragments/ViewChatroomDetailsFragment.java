/*
 * Shows one chat room's name, description and number of users online in a dialog. The caller
 * supplies the room id and a join callback through getInstance before showing it. onCreateView
 * puts the id into the title and name field, and onStart launches LoadProfileTask, which fetches
 * the room's details and fills in the fields. The button dismisses the dialog and then runs the
 * callback.
 */
package co.calvitro.fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.extras.Constants;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ViewChatroomDetailsFragment extends DialogFragment {

	TextView tusername;
	TextView tabout,tnum_online;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// pBar is assigned here, and LoadProfileTask.onPreExecute uses it; onStart runs after
		// onCreateView, so the bar exists by then.
		final View v = inflater.inflate(R.layout.activity_chatroom_profile, null);
		tusername = (TextView) v.findViewById(R.id.textView1);
		tusername.setText(username);
		pBar = (ProgressBar) v.findViewById(R.id.progressBar);
		v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
                // not set again when the dialog is recreated after a configuration change
                if (clickListener != null) clickListener.onClick(v);
			}
		});
		tabout = (TextView) v.findViewById(R.id.textView2);
		tnum_online = (TextView) v.findViewById(R.id.textView3);
		getDialog().setTitle(username);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		(new LoadProfileTask()).execute();
	}

    String username;
    View.OnClickListener clickListener;
	public void setUsername(String username,View.OnClickListener onClickListener) {
		this.username = username;
		this.clickListener = onClickListener;
	}

	class LoadProfileTask extends AsyncTask<Void,Void,JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... voids) {
			JSONObject object = null;
            try {
                // The room id is URL-encoded as UTF-8 before it is put into the query string.
                final String url = "http://chatapp.example/xmpp/v2/muc_get_room_details.php?jid=".concat(URLEncoder.encode(username, "UTF-8"));
                Request request = new Request.Builder().url(url).build();
                final Response response = Constants.getClient(getActivity()).newCall(request).execute();
                final String out = response.body().string();
                object = new JSONObject(out);
            } catch (Exception e) {
                // Any failure leaves object null, which onPostExecute treats as nothing to show.
                e.printStackTrace();
            }
			return object;
		}

		@Override
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			// The bar is hidden before the early return, so it also stops on failure or after the
			// dialog has gone.
			pBar.setVisibility(View.GONE);
			if (object==null||isDetached()||isCancelled()||isRemoving()) return;

			// A missing realname falls back to the room id, a missing about to blank text, and a
			// missing num_online to 0.
			tusername.setText(object.optString("realname",username));
			tabout.setText(object.optString("about",""));
			tnum_online.setText(String.valueOf(object.optInt("num_online",0)));
			Dialog d = getDialog();
			if (d != null) {
				d.setTitle(object.optString("realname",username));
			}
		}
	}

	ProgressBar pBar;
	public static ViewChatroomDetailsFragment getInstance(String username, View.OnClickListener clickListener) {
		ViewChatroomDetailsFragment frag = new ViewChatroomDetailsFragment();
		frag.setUsername(username,clickListener);
		return frag;
	}
}
