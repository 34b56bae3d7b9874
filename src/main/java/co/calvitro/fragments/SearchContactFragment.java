/*
 * Lets the user search the server for people, chat rooms or both, and pick a result to chat with.
 * Typing a keyword and pressing the button or the keyboard's search action starts a SearchTask.
 * The task sends the keyword and the two checkbox states off the UI thread, parses the reply into
 * ChatUser objects, and replaces searchData, which SearchAdapter reads for every row. Tapping a
 * person opens a profile dialog, and tapping a room opens a room-details dialog. Confirming in
 * either dialog opens the chat and finishes the host activity with RESULT_OK and that chat's
 * bundle.
 */
package co.calvitro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.R;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatUser;
import co.calvitro.objects.MaterialColorGroup;

import com.melsalix.utils.loader.ImageLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchContactFragment extends Fragment {
	private Button searchUser;
	private SearchAdapter searchAdapter;
	/**
	 * Null until the first search and set back to null when a search fails; each SearchTask
	 * replaces the whole list rather than appending to it.
	 */
	private ArrayList<ChatUser> searchData;
	private ListView searchListView;
	private ProgressBar addContactBar;
	CheckBox doSearchUser,doSearchChat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The adapter holds no list of its own; it reads searchData from this fragment each time
		// the list asks for a count or a row.
		searchAdapter = new SearchAdapter(inflater);
		final View addContact = inflater.inflate(R.layout.activity_add_contact_page, null);

		addContactBar = (ProgressBar) addContact.findViewById(R.id.progressBar1);
		// Stays hidden until a SearchTask's onPreExecute shows it.
		addContactBar.setVisibility(View.GONE);

		searchUser = (Button) addContact.findViewById(R.id.button1);
		searchUser.setTextColor(Color.WHITE);
		searchUser.setBackgroundDrawable(Utils.getButtonDrawable(getActivity(),getResources().getColor(MaterialColorGroup.getGroup("Search").actionbar),0,Utils.calculateDpToPixel(getActivity(),10)));

		final EditText u = (EditText) addContact.findViewById(R.id.editText1);
		u.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean retValue = false;
				// Only the keyboard's search action starts a search and consumes the event; any
				// other action returns false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					retValue = true;
					search(u);
				}
				return retValue;
			}
		});

		searchUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(u);
			}
		});

		searchListView = (ListView) addContact.findViewById(R.id.listView1);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				final ChatUser u = searchAdapter.getItem(i);
				if (!u.isMUC()) {
					ViewProfileFragment addContact = new ViewProfileFragment();
					// For a person, the profile dialog gets two callbacks. Its button opens a chat
					// with this person, and tapping one of the rooms listed in the profile opens
					// that room instead. Both finish this activity with the chosen chat.
					addContact.setUsername(u.username, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							u.openChat();
							finishWithResult(u.toBundle());
						}
					}, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							// The room comes from the profile dialog's own list adapter, not from
							// searchAdapter, so this u is the room and not the searched person.
							ChatUser u = (ChatUser)adapterView.getAdapter().getItem(i);
							u.openChat();
							finishWithResult(u.toBundle());
						}
					});
					addContact.show(getActivity().getSupportFragmentManager(), "profile");
				} else {
					ViewChatroomDetailsFragment addContact = ViewChatroomDetailsFragment.getInstance(u.username,new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							u.openChat();
							finishWithResult(u.toBundle());
						}
					});
					addContact.show(getActivity().getSupportFragmentManager(), "chatroom");
				}
			}
		});
		// search() reads these checkboxes, so it can only run after this view has been built.
		doSearchUser = (CheckBox) addContact.findViewById(R.id.checkBox1);
		doSearchChat = (CheckBox) addContact.findViewById(R.id.checkBox2);
		return addContact;
	}

	/**
	 * Hands the chosen chat back to whichever activity started this one, then closes it. It is
	 * reached only from clicks inside the dialogs, while the fragment is attached.
	 */
	private void finishWithResult(Bundle bundle) {
		final Intent intent = new Intent();
		intent.putExtras(bundle);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void showToast(String msg) {
		// A SearchTask can finish after the fragment is being removed or detached, so the toast is
		// skipped in those states.
		if (!isRemoving()) {
			Activity activity = getActivity();
			if (activity != null)
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void search(EditText u) {
		final String val = u.getText().toString();
		// Only an empty field is ignored; the text is not trimmed, so spaces alone still start a
		// search. Each call starts a new task with the checkbox states read at that moment.
		if (val.length() > 0) {
			final SearchTask task = new SearchTask(val,doSearchUser.isChecked(),doSearchChat.isChecked());
			task.execute();
		}
	}

	public class SearchAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public SearchAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list is simply empty before the first search
			// or after a failed one.
			return searchData != null ? searchData.size() : 0;
		}

		@Override
		public ChatUser getItem(int i) {
			return searchData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		class ViewHolder{
			public TextView title;
			public ImageView avatar;
			public TextView aslOrNumOnline;
			public TextView lastactive;
			public ImageView user_type;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			final ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (view==null) {
				view = mInflater.inflate(R.layout.list_item_search_results, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.textView1);
				holder.avatar = (ImageView) view.findViewById(R.id.imageView1);
				holder.aslOrNumOnline = (TextView) view.findViewById(R.id.textView);
				holder.lastactive = (TextView) view.findViewById(R.id.textView2);
				holder.user_type = (ImageView) view.findViewById(R.id.imageView2);
				// The room icon is set once, when the row is inflated; later only its visibility
				// changes between person rows and room rows.
				holder.user_type.setImageResource(R.drawable.ic_action_multi_user_chat);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final ChatUser u = getItem(i);
			holder.title.setText(u.getRealName());
			// Both branches set the visibility of the type icon and the last-active line. A
			// recycled row that last showed the other kind of result therefore shows the right
			// fields.
			if (!u.isMUC()) {
				holder.user_type.setVisibility(View.GONE);
				holder.lastactive.setVisibility(View.VISIBLE);
				holder.aslOrNumOnline.setText(u.getAslString());

				if (u.isOnline) {
					holder.lastactive.setText("online");
					holder.lastactive.setTextColor(getResources().getColor(R.color.green_500));
				} else {
					long lastActive = u.lastActive;
					holder.lastactive.setText("last seen " + u.getLastActiveString(getActivity()));
					holder.lastactive.setTextColor(getResources().getColor(R.color.grey_500));
				}
			} else {
				holder.user_type.setVisibility(View.VISIBLE);
				holder.aslOrNumOnline.setText(u.num_online + " users online");
				holder.lastactive.setVisibility(View.GONE);
			}
			ImageLoader.getInstance(getActivity()).DisplayImage(u.getUserAvatarUrl(),holder.avatar,R.drawable.ic_drawer_single_user_chat);
			return view;
		}
	}

	private class SearchTask extends AsyncTask<Void,Void,ArrayList<ChatUser>> {
		String kwd;
		/**
		 * These flags are a snapshot of the checkboxes at the moment search() ran.
		 */
		boolean searchUsers,searchChats;
		public SearchTask(String kwd,boolean searchUser,boolean searchMuc) {
			this.kwd = kwd;
			this.searchUsers = searchUser;
			this.searchChats = searchMuc;
		}
		@Override
		protected ArrayList<ChatUser> doInBackground(Void... voids) {
			ArrayList<ChatUser> list = null;
			try {
				// Both flags are sent as the strings "true" or "false" next to the keyword in a
				// form-encoded body.
				final RequestBody rb = new FormEncodingBuilder().add("kwd", kwd).add("searchMuc",String.valueOf(searchChats)).add("searchUser",String.valueOf(searchUsers)).build();
				final Request req = new Request.Builder().url("http://chatapp.example/xmpp/v3/find_user.php?kwd=").post(rb).build();
				final Response res = Constants.getClient(getActivity()).newCall(req).execute();
				// The reply must be a JSON array of objects, and each object becomes one ChatUser.
				// An empty array yields an empty list rather than null, so no toast appears and
				// the list is cleared. Any exception, from the network or from parsing, yields
				// null.
				final JSONArray ar = new JSONArray(res.body().string());
				list = new ArrayList<ChatUser>(ar.length());
				for (int i = 0;i<ar.length();++i) {
					final JSONObject obj = ar.getJSONObject(i);
					list.add(new ChatUser(obj));
				}
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
			return list;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request; the button is disabled so it cannot start
			// another search until onPostExecute.
			searchUser.setText("Searching...");
			searchUser.setEnabled(false);
			addContactBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<ChatUser> data) {
			if (isRemoving()||isCancelled()) return;
			// Null covers every failure, so the same message appears for a network error and for a
			// bad reply. The keyboard is hidden only when results arrived.
			if (data==null) {
				showToast("No such user or chat room found");
			} else {
				Activity act = getActivity();
				if (act != null) {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchUser.getWindowToken(), 0);
				}
			}
			// The list is assigned even when it is null, which clears the previous results.
			// notifyDataSetChanged must come after the assignment so the adapter recounts the new
			// list.
			searchData = data;
			searchAdapter.notifyDataSetChanged();
			searchUser.setText("Search");
			searchUser.setEnabled(true);
			addContactBar.setVisibility(View.GONE);
			return;
		}
	}
}
