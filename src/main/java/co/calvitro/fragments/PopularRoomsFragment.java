/*
 * Lists suggested group chat rooms and lets the user open one or create a new one. Either way, the
 * chosen room is handed back to the calling activity as a result bundle, and that activity is
 * finished. A loader fetches the list. onCreateLoader shows the progress bar, and onLoadFinished
 * hides it and then either stores the list for the adapter or shows a retry button that restarts
 * the loader. roomsData is shared between onLoadFinished, the adapter and the item click handler.
 */
package co.calvitro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.R;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatUser;
import co.calvitro.objects.MaterialColorGroup;
import co.calvitro.services.ChatClientService;

import java.util.ArrayList;

public class PopularRoomsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<ChatUser>> {

	public static PopularRoomsFragment getFragment(ChatClientService chatService) {
		PopularRoomsFragment fragment = new PopularRoomsFragment();

		// The service is kept in a field, not in the arguments, so only the instance made here has
		// it. A copy built through the empty constructor would have chatService null.
		fragment.chatService = chatService;
		// kept across a configuration change, when the pager finds it again and does not ask getFragment
		fragment.setRetainInstance(true);
		return fragment;
	}

	// for hosted MUC
	ArrayList<ChatUser> roomsData;
	RoomsAdapter roomsAdapter;
	Button retryHostedRooms;
	ProgressBar hostedRoomsBar;
	ListView roomsListView;

	ChatClientService chatService;

	public PopularRoomsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		roomsAdapter = new RoomsAdapter(inflater);

		View view = inflater.inflate(R.layout.activity_add_contact_page_chat_rooms, null);
		hostedRoomsBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		retryHostedRooms = (Button) view.findViewById(R.id.errorBtn);
		retryHostedRooms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarting the loader drops the old one and calls onCreateLoader again, which
				// hides this button and shows progress. The loader does not start itself, so
				// forceLoad is what runs the request.
				getLoaderManager().restartLoader(1, null, PopularRoomsFragment.this).forceLoad();
			}
		});

		roomsListView = (ListView) view.findViewById(R.id.listView1);

		roomsListView.setAdapter(roomsAdapter);

		roomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// The row position indexes roomsData directly. Rows exist only once roomsData is
				// set, so it is non-null here.
				ChatUser u = roomsData.get(arg2);
				u.openChat();
				// The room's chat is opened first. Then its bundle becomes the activity result,
				// and the activity closes.
				finishWithResult(u.toBundle());
			}

		});

		final Button createRoom = (Button) view.findViewById(R.id.button1);
		createRoom.setBackgroundDrawable(Utils.getButtonDrawable(getActivity(),
				getResources().getColor(MaterialColorGroup.getGroup("Popular Rooms").actionbar), 0,
				Utils.calculateDpToPixel(getActivity(), 10)));

		createRoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createChatRoomDialog();
			}
		});

		return view;
	}

	/**
	 * Needs an attached activity: it sets RESULT_OK with the bundle as extras and finishes that
	 * activity.
	 */
	private void finishWithResult(Bundle b) {
        Intent i = new Intent();
        i.putExtras(b);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
	}

	private void createChatRoomDialog() {
		CreateMucRoomFragment frag = CreateMucRoomFragment.getFragment(chatService, new CreateMucRoomFragment.RoomCreated() {
			@Override
			public void onRoomCreated(ChatUser u) {
				// A null room means creation failed, so the picker stays open. A created room is
				// returned just like a tapped one.
				if(u == null){
					Toast.makeText(getActivity(), "Error while creating the room", Toast.LENGTH_SHORT).show();
				} else
					finishWithResult(u.toBundle());
			}
		});

		// The child fragment manager ties the dialog to this fragment, not to the activity.
		frag.show(getChildFragmentManager(), "createroom");

	}

	public class RoomsAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public RoomsAdapter(LayoutInflater mInflater) {

			this.mInflater = mInflater;
		}

		@Override
		public int getCount() {
			// Reports no rows until roomsData is set, so getItem is never asked for a position
			// before data exists.
			return roomsData != null ? roomsData.size() : 0;
		}

		@Override
		public ChatUser getItem(int position) {
			return roomsData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered. Reused rows get their
			// cached TextViews from the tag instead of looking them up again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_add_contact_page_chat_listitem, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.textView1);
				holder.description = (TextView) convertView.findViewById(R.id.textView2);
				holder.num_users = (TextView) convertView.findViewById(R.id.textView3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ChatUser u = getItem(position);
			holder.title.setText(u.real_name);
			holder.num_users.setText(String.valueOf(u.num_online));
			holder.description.setText(u.getAbout());

			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public TextView description;
			public TextView num_users;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// initLoader reuses loader 1 if it already exists, and forceLoad reloads it on every
		// start.
		getLoaderManager().initLoader(1, null, this).forceLoad();
	}

	@Override
	public Loader<ArrayList<ChatUser>> onCreateLoader(int id, Bundle args) {
		// Touches the views, so it must run after onCreateView has set them.
		retryHostedRooms.setVisibility(View.GONE);
		hostedRoomsBar.setVisibility(View.VISIBLE);
		return new PopularRoomsFragmentLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ChatUser>> loader, ArrayList<ChatUser> data) {
		hostedRoomsBar.setVisibility(View.GONE);
		// An empty list is treated like a failure: the retry button shows, and any rooms already
		// held stay displayed.
		if (data == null || data.size() == 0) {
			retryHostedRooms.setVisibility(View.VISIBLE);
			return;
		} else
			retryHostedRooms.setVisibility(View.GONE);

		roomsData = data;
		roomsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ChatUser>> loader) {

	}
}
