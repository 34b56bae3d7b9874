/*
 * Dialog listing the users in a group chat room, fetched by MucListUsersLoadData through the
 * support LoaderManager. setData must be called before the view is created: the click listener is
 * attached in onCreateView, and the room JID is read when the loader is created. onCreateView
 * builds a RelativeLayout holding a centred, indeterminate spinner and a full-size ListView.
 * onStart starts the load, and onLoadFinished hides the spinner and binds the users through
 * ListAdapter.
 */
package co.calvitro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.objects.ChatUser;

import com.melsalix.utils.loader.ImageLoader;

import java.util.ArrayList;

public class MucListUsers extends DialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<ChatUser>>{

	String roomJid;
	ListView lv;
	AdapterView.OnItemClickListener listener;
	ProgressBar pBar;
	public MucListUsers() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pBar = new ProgressBar(getActivity());
		pBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		pBar.setLayoutParams(params);
		rl.addView(pBar);
		lv = new ListView(getActivity());
		// The listener comes from setData. If setData hasn't run yet, rows get no click handling.
		lv.setOnItemClickListener(listener);
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(p2);
		rl.addView(lv);
		// With no builder, the title is set on the dialog directly. getDialog() returns null if
		// the fragment is embedded rather than shown as a dialog.
		getDialog().setTitle("Connected People");
		return rl;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// initLoader reuses an existing loader with id 1. MucListUsersLoadData doesn't start
		// itself, so forceLoad triggers a new fetch on every onStart.
		getLoaderManager().initLoader(1, null, this).forceLoad();
	}
	
	public void setData(String roomJid,AdapterView.OnItemClickListener listen){
		this.roomJid = roomJid;
		listener = listen;
	}

	@Override
	public Loader<ArrayList<ChatUser>> onCreateLoader(int id, Bundle args) {
		// Called only when loader 1 doesn't exist yet. pBar is set because onCreateView runs
		// before onStart.
		pBar.setVisibility(View.VISIBLE);
		MucListUsersLoadData data = new MucListUsersLoadData(getActivity());
		data.setRoomJid(roomJid);
		Log.i("CalviTro", "load created");
		return data;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ChatUser>> loader,
			ArrayList<ChatUser> data) {
		Log.i("CalviTro", "load finished");
		pBar.setVisibility(View.GONE);
		// A new adapter is built per result. A null result from a failed load shows an empty list,
		// since getCount returns 0.
		lv.setAdapter(new ListAdapter(getActivity(), data));
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ChatUser>> loader) {
		
	}

	private class ListAdapter extends BaseAdapter {

		LayoutInflater minflater;
		Context context;
		ArrayList<ChatUser> data;

		public ListAdapter(Context ctx, ArrayList<ChatUser> data) {
			minflater = LayoutInflater.from(ctx);
			context = ctx;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public ChatUser getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, and keeps its child views in a
			// ViewHolder tag.
			if (view == null) {
				view = minflater.inflate(R.layout.list_item_list_muc_users,
						viewGroup, false);
				holder = new ViewHolder();
				holder.username = (TextView) view.findViewById(R.id.textView1);
				holder.asl = (TextView) view.findViewById(R.id.textView2);
				holder.avatar = (ImageView) view.findViewById(R.id.imageView1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ChatUser u = data.get(i);
			holder.username.setText(u.username);
			ImageLoader.getInstance(context).DisplayImage(
					u.getUserAvatarUrl(), holder.avatar);
			// The second text line shows the user's getAslString value.
			holder.asl.setText(u.getAslString());
			return view;
		}
	}

	class ViewHolder {
		TextView username, asl;
		ImageView avatar;
	}
	

}
