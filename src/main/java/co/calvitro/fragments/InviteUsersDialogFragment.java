/*
 * Shows a dialog with an autocomplete field that suggests users from a supplied list by username
 * prefix, and sends a room invitation to the username entered. setData must run before the dialog
 * is built, as it supplies the service, the room username, the title and the suggestion list.
 * Choosing a suggestion copies its username into the field. The positive button checks the text,
 * turns it into a JID through Utils and calls inviteUserToRoom. InviteUsersAdapter keeps the full
 * list and the current filtered list. Its ContactsFilter computes matches on the Filter's worker
 * thread and swaps them in when it publishes.
 */
package co.calvitro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.R;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatUser;
import co.calvitro.services.ChatClientService;

import com.melsalix.utils.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class InviteUsersDialogFragment extends DialogFragment {

	String roomTitle;
	String roomusername;
	ChatClientService chatService;
	ArrayList<ChatUser> chatsList;
	
	public InviteUsersDialogFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}


	public void setData(ChatClientService service , String roomUsername,String roomTitle,ArrayList<ChatUser> chatsList){
		this.chatsList =chatsList;
		this.roomTitle = roomTitle;
		this.roomusername = roomUsername;
		chatService = service;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int pixels = Utils.calculateDpToPixel(getActivity(), 10f);
		layout.setPadding(pixels, pixels, pixels, pixels);
		final AutoCompleteTextView edit = new AutoCompleteTextView(getActivity());
		edit.setBackgroundResource(R.drawable.white_bg_rounded);
		edit.setTextColor(Color.BLACK);
		edit.setPadding(pixels, pixels, pixels, pixels);
		edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		edit.setHint("Username");
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edit.setAdapter(new InviteUsersAdapter(LayoutInflater.from(getActivity()),chatsList));
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Both clicking and selecting an item (e.g. with a keyboard) replace the typed
				// prefix with the chosen user's full username.
				ChatUser u = (ChatUser) parent.getAdapter().getItem(position);
				edit.setText(u.username);
			}
		});
		edit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ChatUser u = (ChatUser) parent.getAdapter().getItem(position);
				edit.setText(u.username);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		layout.addView(edit);
		return new AlertDialog.Builder(getActivity())
		.setView(layout)		
		.setPositiveButton("Send Invitation", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String text = edit.getText().toString();
				// Text is accepted only if it is longer than 3 characters and passes
				// isValidUsername; "bob", at 3 characters, is rejected.
				if(text==null || text.length()<=3 || !Utils.UsernameValidator.isValidUsername(text)){
					Toast.makeText(getActivity(), "Invalid username", Toast.LENGTH_SHORT).show();
				}else{
					chatService.inviteUserToRoom(roomusername, Utils.fromUsernameToJid(text));
					Toast.makeText(getActivity(), "Invite Sent", Toast.LENGTH_SHORT).show();
				}
				// The dialog closes after either toast, so invalid input is not kept for
				// correction.
				dialog.dismiss();
			}
		})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setTitle("Invite users to "+roomTitle).create();
	}

	/**
	 * Backs the autocomplete list. data is what is shown, original is the source for each filter
	 * pass.
	 */
	private class InviteUsersAdapter extends BaseAdapter implements Filterable{

		private LayoutInflater mInflater;
		private ArrayList<ChatUser> data;
		// Full list the filter always starts from, so earlier filtering doesn't narrow later results
		private ArrayList<ChatUser> original;
		/**
		 * Created lazily in getFilter and reused for every later request.
		 */
		ContactsFilter filter;
		public InviteUsersAdapter(LayoutInflater mInflater,
				ArrayList<ChatUser> data) {
			this.mInflater = mInflater;
			this.data = data;
			// Both fields start as the same list. Only data is replaced later, by filter results.
			this.original = data;
		}

		@Override
		public int getCount() {
			// A null list gives zero suggestions, not an exception.
			return data!=null ? data.size() : 0;
		}

		@Override
		public ChatUser getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view exists, and caches its child views in the
			// tag for reuse.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.activity_chat_new_invite_muc_autocomplete, null);
				DrawerListViewHolder holder = new DrawerListViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.textView1);
				holder.avatar =(ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			}
			DrawerListViewHolder holder = (DrawerListViewHolder)convertView.getTag();
			ChatUser chat=  data.get(position);
			holder.name.setText(chat.getDisplayName());
			ImageLoader.getInstance(getActivity()).DisplayImage(chat.getUserAvatarUrl(),holder.avatar,R.drawable.ic_drawer_single_user_chat);
			return convertView;
		}

		@Override
		public Filter getFilter() {
			if(filter==null)
				filter = new ContactsFilter();
			return filter;
		}
		class ContactsFilter extends Filter{

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// An empty or null constraint restores the whole original list.
				if(constraint == null || constraint.length()==0){
					results.values = original;
					results.count = original.size();
				}else{
					ArrayList<ChatUser> nData = new ArrayList<>();
					for(ChatUser u : original){
						// Case-insensitive prefix match on username in the default locale: "Al"
						// matches "alice" and "Alan" but not "sal".
						if(u.username.toLowerCase(Locale.getDefault()).startsWith(constraint.toString().toLowerCase(Locale.getDefault()))){
							nData.add(u);
						}
					}
					results.values = nData;
					results.count = nData.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// With no matches, data keeps its previous list and the adapter is only
				// invalidated.
				if (results.count == 0)
					notifyDataSetInvalidated();
				else {
					// The cast holds because performFiltering always stores an ArrayList<ChatUser>
					// in values.
					data = (ArrayList<ChatUser>) results.values;
					notifyDataSetChanged();
				}
			}

		}
	}

	class DrawerListViewHolder {
		public TextView name,counter,lastMsg;
		public ImageView avatar;
		public View isOnlineView;
	}
}
