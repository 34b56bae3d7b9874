/*
 * Runs the main chat screen: a left drawer lists contacts under category headers, and a ViewPager
 * shows a NoticeBoardFragment on page 0 and one ChatViewFragment per open conversation after it.
 * onCreate builds the drawer and pager, loads or fetches the user's own profile and binds
 * ChatClientService. Once bound, a background thread loads the contacts, the open ones fill
 * viewpagerdata, and the activity registers itself as the service's XMPPListener. viewpagerdata is
 * the shared state that keeps the pager in step: entry i is page i + 1, so opening or closing a
 * chat edits that list, rebuilds the pager and asks the service to persist the change. Most
 * listener callbacks are posted to the main thread, where they reach the drawer adapter or the
 * live page found by bare JID.
 */
package co.calvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.adapters.ChatAdapter;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.BaseActivity;
import co.calvitro.extras.Constants;
import co.calvitro.extras.SoundPoolPlayer;
import co.calvitro.extras.Utils;
import co.calvitro.fragments.BaseChatFragment;
import co.calvitro.fragments.ChatViewFragment;
import co.calvitro.fragments.InviteUsersDialogFragment;
import co.calvitro.fragments.NoticeBoardFragment;
import co.calvitro.fragments.ViewProfileFragment;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.objects.MaterialColorGroup;
import co.calvitro.objects.ParentObject;
import co.calvitro.objects.TotalDataSet;
import co.calvitro.profile.EditProfileActivity;
import co.calvitro.services.ChatClientService;
import co.calvitro.services.XMPPListener;

import com.melsalix.utils.MarketRating;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class ChatActivity extends BaseActivity implements XMPPListener,
OnClickListener

{
	/**
	 * Base holder for both kinds of drawer row; the adapter calls each holder's own
	 * onBindViewHolder, so the subclasses hold all binding logic and this default draws nothing.
	 */
	private class BaseViewHolder extends RecyclerView.ViewHolder {

		public BaseViewHolder(View itemView) {
			super(itemView);
		}

		public void onBindViewHolder(int position) {

		}

	}

	/**
	 * Drawer adapter backed by a TotalDataSet that mixes category header rows and chat rows in one
	 * flat position space. Moves, adds and removes are handed to the set along with this adapter,
	 * while updateUser returns an index that is notified here; the raw contactsList is kept
	 * separately for the activity's message loops.
	 */
	public class DrawerListAdapter2 extends RecyclerView.Adapter<BaseViewHolder> {

		private class ChildItemViewHolder extends BaseViewHolder {
			/**
			 * Each holder fetches these drawables once and reuses them on every bind.
			 */
			private Drawable muted_drawable = getResources().getDrawable(R.drawable.ic_action_mute);
			private Drawable new_msg_bg = getResources().getDrawable(
					R.drawable.unread_msg_counter_drawable);
			View convertView;
			TextView name;
			TextView counter;

			ImageView avatar;
			View isOnlineView;
			TextView lastMsg;

			public ChildItemViewHolder(View convertView) {
				super(convertView);

				this.convertView = convertView;

				name = (TextView) convertView.findViewById(R.id.textView1);
				counter = (TextView) convertView.findViewById(R.id.textView2);
				avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				isOnlineView = convertView.findViewById(R.id.view1);
				lastMsg = (TextView) convertView.findViewById(R.id.textView3);
			}

			@Override
			public void onBindViewHolder(int position) {
				final ChatUser chat = set.getItem(position);

				name.setText(chat.getDisplayName());

				// The online dot shows for every group chat and for any one-to-one contact the
				// service reports online; it hides only for an offline non-MUC contact.
				if ((!chat.isMUC())
						&& (!chatService.isOnline(chat.bare_jid)))
					isOnlineView.setVisibility(View.GONE);
				else
					isOnlineView.setVisibility(View.VISIBLE);

				Constants.getPicasso(ChatActivity.this)
				.load(chat.getUserAvatarUrl())
				.placeholder(R.drawable.ic_drawer_single_user_chat)
				.transform(Constants.getTransformation())
				.into(avatar);

				// The counter has three looks: a mute icon with empty text, the time of the last
				// message when nothing is unread, or the unread count on a badge. Muting is
				// checked first, so a muted user with unread messages still shows only the icon.
				if (chat.isUserMuted()) {
					counter.setVisibility(View.VISIBLE);
					// Holders are recycled, so each branch clears the badge, icon and text another
					// row may have left behind.
					counter.setBackgroundDrawable(null);

					counter.setCompoundDrawablesWithIntrinsicBounds(muted_drawable, null,

							null, null);
					counter.setText(""); 
					counter.setTextColor(0xffFFFFFF);

				} else if (chat.unread_msgs == 0) {
					// With a zero lastMessageTime there is no time to show, so the counter is
					// hidden.
					if (chat.lastMessageTime != 0) {
						counter.setVisibility(View.VISIBLE);
						counter.setBackgroundDrawable(null);

						counter.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						counter.setText(Utils.customTimeShortner(chat.lastMessageTime));
						// messages from the last hour get a highlighted time
						if (chat.lastMessageTime > System.currentTimeMillis() - 3600
								* 1000)
							counter.setTextColor(0xff4caf50);
						else
							counter.setTextColor(0xff888888);
					} else
						counter.setVisibility(View.GONE);
				} else {
					// Reset to white because a recycled view may still carry the green or grey
					// time colour from an earlier bind.
					counter.setTextColor(0xffFFFFFF);
					counter.setVisibility(View.VISIBLE);
					counter.setBackgroundDrawable(new_msg_bg);
					counter.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
							null);
					counter.setText(String.valueOf(chat.unread_msgs));
				}

				if (chat.lastMessage != null) {
					lastMsg.setText(chat.lastMessage);
					lastMsg.setVisibility(View.VISIBLE);
				} else
					lastMsg.setVisibility(View.GONE);

				// Listeners are reattached on every bind so they capture this position's ChatUser
				// rather than the one a recycled holder showed before.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openChat(chat);
					}
				});

				convertView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The item ids 1 to 3 added here are the cases matched in the switch
						// below.
						PopupMenu menu = new PopupMenu(v.getContext(), v);
						Menu m = menu.getMenu();
						m.add(0, 1, 1, "Mute user");
						m.add(0, 2, 2, "Block user");
						m.add(0, 3, 3, "Delete user");

						final ChatUser user = chat;

						menu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case 1:
									// Mute acts as a toggle: an already muted user is unmuted at
									// once, any other user gets a confirmation dialog first.
									if (user.isUserMuted())
										unmuteContact(user);
									else
										confirmMuteContact(user);
									break;

								case 2:
									confirmBlockContact(user);
									break;

								case 3:
									confirmDeleteContact(user);
									break;

								}

								return false;
							}
						});
						menu.show();

						// Returning true consumes the long press, so the click listener does not
						// also open the chat.
						return true;
					}
				});

			}

		}

		private class ParentItemViewHolder extends BaseViewHolder {
			TextView tv;
			TextView tv2;
			TextView counter;

			public ParentItemViewHolder(View itemView) {
				super(itemView);
				tv = (TextView) itemView.findViewById(R.id.textView);
				tv2 = (TextView) itemView.findViewById(R.id.textView1);
				counter = (TextView) itemView.findViewById(R.id.textView2);
			}

			@Override
			public void onBindViewHolder(int position) {
				// Header rows take their title, background colour resource and member count from
				// the ParentObject at this position.
				final ParentObject d = set.getParent(position);
				tv.setText(d.categoryTitle);
				tv.setBackgroundResource(d.categoryColor);
				counter.setText(String.valueOf(d.num_users()));

				// An em dash marks an expanded category and a plus sign a collapsed one.
				if (d.expanded)
					tv2.setText("\u2014");
				else
					tv2.setText("+");

				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The state is read before toggle so the branch matches what the header
						// was before the click. toggle returns a start position and a row count
						// for the range notification, e.g. {4, 3} removes or inserts three rows
						// starting at position 4.
						boolean expanded = d.expanded;

						int[] pos = set.toggle(d);
						if (expanded) {
							tv2.setText("+");
							drawerListAdapter.notifyItemRangeRemoved(pos[0], pos[1]);
						} else {
							tv2.setText("\u2014");
							drawerListAdapter.notifyItemRangeInserted(pos[0], pos[1]);
						}
					}
				});

			}

		}

		/**
		 * The list given to setInitDone; addChatMessage and processUnreadMessages scan it by bare
		 * JID to update a contact's last message and unread count.
		 */
		private ArrayList<ChatUser> contactsList;

		/**
		 * Flat model of headers and chat rows; every count, view type and row lookup in this
		 * adapter goes through it.
		 */
		TotalDataSet set = new TotalDataSet();

		/**
		 * False until the contact list first arrives; the drawer-open handler uses it to tell an
		 * empty list from one not yet loaded.
		 */
		private boolean initDone;

		public DrawerListAdapter2() {
			super();
			// Ids cannot be stable because getItemId returns the position, which changes as rows
			// move to the top or categories open and close.
			setHasStableIds(false);
		}

		public boolean initDone() {
			return initDone;
		}

		/**
		 * Called once the service is bound and contacts are loaded: marks the adapter ready, keeps
		 * the list, fills the set and redraws everything.
		 */
		public void setInitDone(final ArrayList<ChatUser> chatsList) {
			initDone = true;
			this.contactsList = chatsList;
			setData(chatsList);
			notifyDataSetChanged();
		}

		public ArrayList<ChatUser> getContactsList() {
			return contactsList;
		}

		public void notifyNewMessage(ChatUser updatedItem) {
			set.moveUserToTop(updatedItem, this);

		}

		/**
		 * updateUser returns the flat position of the user, which is then redrawn.
		 */
		public void notifyUserChanged(ChatUser user) {
			int index = set.updateUser(user);
			notifyItemChanged(index);
		}

		public void notifyUserAdded(ChatUser u) {
			set.addUser(u, this);
		}

		public void notifyUserRemoved(ChatUser u) {
			set.removeUser(u, this);
		}

		/**
		 * Both lookups match on bare JID only, so a freshly built ChatUser finds the drawer's own
		 * instance for the same contact.
		 */
		public ChatUser findItem(ChatUser u) {
			return set.findChatUserForBareJid(u.bare_jid);
		}

		public ChatUser findItem(String bare_jid) {
			return set.findChatUserForBareJid(bare_jid);
		}

		/**
		 * Many rows may change when every chat closes, so the whole list is redrawn.
		 */
		public void closeAllChats() {
			set.closeAllChats();
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		public void setData(ArrayList<ChatUser> chatsList) {
			set.addUsers(chatsList, this);

		}

		@Override
		public int getItemViewType(int position) {
			// The set reports 1 for a chat row and 2 for a category header, matching the cases in
			// onCreateViewHolder.
			return set.getItemViewType(position);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder holder;
			switch (viewType) {
			case 1: // chat item
				View v = ChatActivity.this.getLayoutInflater().inflate(
						R.layout.activity_chat_new_drawer_list_item, parent, false);
				holder = new ChildItemViewHolder(v);
				break;
			case 2: // category header
				v = ChatActivity.this.getLayoutInflater().inflate(
						R.layout.activity_chat_new_drawer_list_item_parent, parent, false);
				holder = new ParentItemViewHolder(v);
				break;
			// Any other type gets no holder.
			default:
				holder = null;
				break;

			}

			return holder;

		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			holder.onBindViewHolder(position);

		}

		@Override
		public int getItemCount() {
			return set.getCount();
		}

		public int getCount() {
			return getItemCount();
		}

		/**
		 * inviteUsersFragment passes this list to the invite dialog.
		 */
		public ArrayList<ChatUser> buildList() {
			return set.buildList();

		}

	}

	/**
	 * Pager adapter whose page 0 is a NoticeBoardFragment and whose page p, for p of 1 or more, is
	 * a ChatViewFragment for viewpagerdata.get(p - 1). It records each fragment it creates under
	 * its page position so the activity can reach live pages by position or by bare JID.
	 */
	private class ViewPagerAdapter2 extends FragmentStatePagerAdapter {

		/**
		 * Entries are put in getItem and removed in destroyItem, so the map holds the pages the
		 * pager currently keeps.
		 */
		WeakHashMap<Integer, BaseChatFragment> fragments = new WeakHashMap<Integer, BaseChatFragment>(3);

		public ViewPagerAdapter2(FragmentManager fm) {
			super(fm);

		}

		/**
		 * Returns null for a page that has not been created yet or was destroyed; callers check
		 * for that.
		 */
		public BaseChatFragment getLoadedFragment(int position) {
			Utils.log("Rowan", "loading for fragment:" + position + ":"
					+ fragments.get(position));
			return fragments.get(position);
		}

		/**
		 * Keys 0 and below are skipped because page 0 is the notice board; every other entry came
		 * from getFragment as a ChatViewFragment, which makes the cast hold. Returns null when no
		 * live page has this JID, for example when a chat is open but its page is off screen and
		 * destroyed.
		 */
		public ChatViewFragment getChatFragmentFromJid(String fromJid) {
			Iterator<Integer> iter = fragments.keySet().iterator();
			while (iter.hasNext()) {
				int key = iter.next();
				if (key <= 0)
					continue;
				ChatViewFragment fragment = (ChatViewFragment) fragments
						.get(key);
				if (fragment.getBareJid().equals(fromJid))
					return fragment;
			}
			return null;
		}

		/**
		 * Page 0 is coloured by the key Noticeboard and every other page by its chat's bare JID;
		 * page 2, for instance, uses viewpagerdata.get(1).bare_jid.
		 */
		public MaterialColorGroup getColorGroup(int position) {
			return (position == 0) ? MaterialColorGroup.getGroup("Noticeboard")
					: MaterialColorGroup.getGroup(viewpagerdata.get(position - 1).bare_jid);
		}

		public WeakHashMap<Integer, BaseChatFragment> getFragments() {
			return fragments;
		}

		/**
		 * FragmentStatePagerAdapter calls this when a page needs a fresh fragment; it is recorded
		 * under its position before being returned.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseChatFragment frag = getFragment(position);
			fragments.put(position, frag);
			Log.i("Rowan", "adding to position:" + position + ":" + frag);
			return frag;
		}

		private BaseChatFragment getFragment(int position) {
			BaseChatFragment fragment;
			if (position == 0) {

				fragment = new NoticeBoardFragment();
			} else
			{
				int i = position - 1;
				// getInstance receives the chat's index in viewpagerdata, the ChatUser and the
				// user's own JID.
				fragment = ChatViewFragment.getInstance(i, viewpagerdata.get(i),
						self_jid);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			super.destroyItem(container, position, obj);
			Log.i("Rowan", "fragment destroyed:" + position);
			fragments.remove(position);

		}

		@Override
		public int getCount() {
			// One page per open chat plus the notice board, so three open chats give four pages.
			int count = viewpagerdata.size() + 1;
			if (count == 0)
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			else
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			return count;
		}

		/**
		 * Titles come only from live fragments; a page without one shows an empty title until it
		 * is created.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			if (fragments.containsKey(position))
				title = fragments.get(position).getTitle();
			else {
				Log.i("Rowan", "getting page title for:" + position);
				title = "";
			}
			return title;
		}

		/**
		 * After each structural change the title bar and toolbar colours are refreshed for
		 * whatever page is now current.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			updateTitleBar(pager.getCurrentItem());
			changeToolbarColor(pager.getCurrentItem());
		}

		/**
		 * Returning POSITION_NONE makes the ViewPager discard and recreate every page on
		 * notifyDataSetChanged, so pages rebuild from the updated viewpagerdata after a chat opens
		 * or closes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Asks the server for a random partner for the own username, then adds that partner as an open
	 * chat through the service. The button stays disabled from onPreExecute until onPostExecute,
	 * so a second search cannot be started from it meanwhile.
	 */
	private class ConnectRandomUser extends AsyncTask<Void, Void, JSONObject> {
		private Toast t;

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			String url = "http://chat.example/xmpp/connect_to_random_user.php?u=";
			url += self_username;
			JSONObject object;
			// Network and JSON errors both yield null, which onPostExecute meets inside its own
			// catch.
			try {
				String ret = getPage(url);
				object = new JSONObject(ret);
			} catch (Exception e) {
				e.printStackTrace();
				object = null;
			}
			return object;
		}

		@Override
		protected void onPreExecute() {
			connect_random.setEnabled(false);
			t = Toast.makeText(ChatActivity.this, "Searching for a match...",
					Toast.LENGTH_LONG);
			t.show();
		}

		@Override
		protected void onPostExecute(JSONObject obj) {

			// The search toast is cancelled first so it does not stay over the result toast.
			t.cancel();

			// The reply supplies a num_online array for the stats line plus the partner's jid and
			// gender; a null or incomplete reply throws inside this block and ends in the failure
			// toast.
			try {
				JSONArray ar = obj.optJSONArray("num_online");
				Spanned span = getSpanned(ar.getString(0), ar.getString(1));
				TextView te = (TextView) connect_random
						.findViewById(R.id.random_users_stats);
				te.setText(span);
				ChatUser user = new ChatUser(obj.getString("jid"));
				user.gender = obj.getInt("gender");
				user.openChat();
				chatService.addUser(user);
				t = Toast.makeText(ChatActivity.this, "Connecting with "
						+ user.username, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();

			} catch (Exception e) {
				showToast("Can't connect you to a stranger");
				e.printStackTrace();
			}

			// Re-enabled after success and failure alike.
			connect_random.setEnabled(true);
		}

	}

	/**
	 * Fetches the online counts in the background and shows them with gender icons; on failure the
	 * stats text stays as it was.
	 */
	private class GetNumOnlineUsers extends AsyncTask<Void, Void, Spanned> {

		@Override
		protected Spanned doInBackground(Void... params) {
			Spanned spanned;
			try {
				// The reply is a JSON array whose first two entries go to getSpanned as the female
				// and male counts.
				JSONArray ar = new JSONArray(
						getPage("http://chat.example/xmpp/num_online_users.php"));
				spanned = getSpanned(ar.getString(0), ar.getString(1));
			} catch (Exception e) {
				e.printStackTrace();
				spanned = null;
			}
			return spanned;
		}

		@Override
		protected void onPostExecute(Spanned span) {
			if (span != null) {
				TextView t = (TextView) connect_random
						.findViewById(R.id.random_users_stats);
				t.setText(span);
			}
		}
	}

	/**
	 * Request code for AddContact, matched in onActivityResult.
	 */
	private static final int ADD_CONTACT = 12;

	/**
	 * Open chats in page order: entry i is shown on page i + 1 because page 0 is the notice board.
	 * Each add or remove here is followed by pagerAdapter.notifyDataSetChanged so the pages match.
	 */
	private ArrayList<ChatUser> viewpagerdata = new ArrayList<ChatUser>();
	private ViewPagerAdapter2 pagerAdapter;
	private DrawerListAdapter2 drawerListAdapter;

	private DrawerLayout drawer;

	private ActionBarDrawerToggle mDrawerToggle;
	private ViewPager pager;
	private PagerTabStrip strip;
	private SoundPoolPlayer soundPlayer;
	public RecyclerView.RecycledViewPool mRecycledViewPool;
	private PrefManager prefs;

	/**
	 * self_username comes from the stored login and self_jid is derived from it in onCreate.
	 */
	private String self_jid, self_username;

	/**
	 * Random stranger button; both AsyncTasks write the online stats into a text view inside it.
	 */
	View connect_random;

	/**
	 * Null until the service binds and again after it disconnects.
	 */
	ChatClientService chatService;

	/**
	 * Inflated from a ViewStub the first time the drawer opens with a loaded but empty list.
	 */
	View noContactsView;

	/**
	 * Connection callbacks for ChatClientService; all drawer and pager setup that needs the
	 * contacts waits for onServiceConnected.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Utils.log("Rowan", "binding chat service");
			chatService = ((ChatClientService.LocalBinder) service)
					.getService();
			Utils.log("Rowan", "got chat service");

			// The progress bar covers the wait for getUsers, which may block on a database query
			// and therefore runs on its own thread.
			drawer.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			
			new Thread(){
				public void run(){
					final ArrayList<ChatUser> chatsList = getUsers();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							drawer.findViewById(R.id.progressBar1).setVisibility(View.GONE);
							
							// Only chats marked open become pages; with no contacts at all the
							// drawer is opened instead.
							if (chatsList != null && chatsList.size() > 0) {
								for (ChatUser chat : chatsList) {
									if (chat.isOpen()) 
										viewpagerdata.add(chat);

								}
							}
							else
								drawer.openDrawer(GravityCompat.START);

							

							// The listener is registered only after viewpagerdata is filled, so
							// callbacks that look up pages see the open chats.
							chatService.setXMPPListener(ChatActivity.this);
							
							pagerAdapter.notifyDataSetChanged();
							

							// With at least one open chat the count exceeds 1 and the pager moves
							// from the notice board to the first chat.
							if (pagerAdapter.getCount() > 1)
								pager.setCurrentItem(1, true);

							// Sorting comes before setInitDone so the drawer starts in recency
							// order; processUnreadMessages runs last because it walks the list
							// setInitDone has just stored.
							final ArrayList<ChatUser> list = sortChatsList(chatsList);
							drawerListAdapter.setInitDone(list);
							processUnreadMessages();
						}

						 

					});
				}
			}.start();

		}

		// Prefers the contacts the service already holds; when that list is empty it blocks on the
		// database future, and any failure there yields an empty list instead of null.
		private ArrayList<ChatUser> getUsers() {
			ArrayList<ChatUser> users =  new ArrayList<ChatUser>(chatService
					.getContacts());
			Utils.log("Rowan", "got users "
					+ users);
			if (users == null
					|| users.size() <= 0) {
				Future<ArrayList<ChatUser>> ft = chatService
						.runOnDatabaseThread_getChatUsers();
				try {
					users = ft.get();
				} catch (Exception e) {
					e.printStackTrace();
					users = new ArrayList<ChatUser>();
				}
			}
			return users;
		}

		// Called when the connection to the service is lost; the listener is detached and the
		// reference cleared.
		public void onServiceDisconnected(ComponentName arg0) {
			if (chatService != null) {
				chatService.setXMPPListener(null);
			}
			chatService = null;
		}

	};
	
	
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Builds the pager, drawer buttons, drawer toggle and contact list before binding the service,
	 * since onServiceConnected uses drawer, pagerAdapter and drawerListAdapter.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Hardware volume keys on this screen adjust the notification stream.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		setContentView(R.layout.activity_chat_new);

		prefs = PrefManager.getInstance(this);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		soundPlayer = new SoundPoolPlayer(this);

		// The keyboard stays hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setSupportActionBar(toolbar);

		mRecycledViewPool = new RecyclerView.RecycledViewPool();

		LayoutInflater.from(this);

		// The first element of the stored login is the username; the same value builds the profile
		// URL below.
		self_username = prefs.getLogin().first;
		self_jid = Utils.fromUsernameToJid(self_username);

		pager = (ViewPager) findViewById(R.id.viewpager);
		strip = (PagerTabStrip) pager.findViewById(R.id.pagerTabStrip);
		

		

		pagerAdapter = new ViewPagerAdapter2(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.i("Rowan", "page selected:" + position);
				updateTitleBar(position);
				changeToolbarColor(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Keeps up to three pages on each side of the current one alive, so their fragments stay
		// in the adapter's map and can be found by JID.
		pager.setOffscreenPageLimit(3);


		drawer.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatActivity.this,
						EditProfileActivity.class));
			}
		});

		drawer.findViewById(R.id.button2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatActivity.this,
						SettingsActivity.class));
			}
		});

		drawer.findViewById(R.id.button5).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Popup anchored to the same button, offering the blocked list, the silent mode
				// toggle and closing all chats.
				PopupMenu menu = new PopupMenu(ChatActivity.this, drawer.findViewById(R.id.button5));
				menu.inflate(R.menu.menu_contacts);
				menu.show();
				menu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.show_blocked_contacts:
							chatService.listBlockedUsers();
							break;

						case R.id.super_silent_mode:
							// Silent mode is stored in prefs, applied to the sound player and
							// pushed to the notification helper, so in-app sounds and
							// notifications follow the same setting.
							if (soundPlayer.isSuperSilent()) {
								prefs.setSilence(false);
								soundPlayer.disableSuperSilence();
								showToast("Silent Mode disabled");
							} else {
								prefs.setSilence(true);
								soundPlayer.enableSuperSilence();
								showToast("Silent Mode enabled");
							}
							NotificationHelper.getInstance(ChatActivity.this).updateNotificationSpecs();
							break;

						case R.id.close_all_chats:
							closeAllChats();
							break;

						}
						return true;
					}
				});

			}
		});

		// Ties the drawer to the toolbar's navigation button; its close and open callbacks keep
		// the toolbar colour and title in step.
		mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.app_name, R.string.appVersion) {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

			}

			@Override
			public void onDrawerClosed(View view) {
				// On close the title and colours are restored for the current page.
				super.onDrawerClosed(view);
				updateTitleBar(pager.getCurrentItem());
				changeToolbarColor(pager.getCurrentItem());
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// The keyboard is hidden whenever the drawer opens.
				final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						drawerView.getWindowToken(),
						0
						);
				super.onDrawerOpened(drawerView);
				// Passing -1 makes changeToolbarColor return at once, leaving the toolbar colours
				// as they were.
				changeToolbarColor(-1);
				// The empty view appears only once contacts have loaded and none exist, so the
				// drawer is not shown as empty while still loading.
				if (drawerListAdapter.initDone()
						&& drawerListAdapter.getCount() == 0) {
					if (noContactsView == null) {
						ViewStub stub = (ViewStub) drawer
								.findViewById(R.id.empty_drawer_list);
						noContactsView = stub.inflate();
					}
					noContactsView.setVisibility(View.VISIBLE);

				} else {
					if (noContactsView != null)
						noContactsView.setVisibility(View.GONE);
				}
			}
		};

		drawer.setDrawerListener(mDrawerToggle);

		// A stored profile is shown at once; otherwise it is fetched, saved to shared preferences
		// and then shown, so setSelfProfile always reads the stored copy.
		if (prefs.hasProfile()) {
			setSelfProfile();
		} else {
			String profile_url = "http://chat.example/xmpp/v3/profile.php?username=";
			profile_url += prefs.getLogin().first;
			// Network failures are ignored and JSON errors only logged, which leaves the profile
			// header unset.
			com.squareup.okhttp.Callback callback = new com.squareup.okhttp.Callback() {

				@Override
				public void onFailure(Request request, IOException e) {

				}

				@Override
				public void onResponse(Response resp) throws IOException {

					try {
						ChatUser self_user = new ChatUser(new JSONObject(resp
								.body().string()));
						self_user.saveToSharedPreference(prefs
								.getSharedPrefs());
						// OkHttp runs this callback on a background thread, so the view update is
						// posted to the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setSelfProfile();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			};

			// maxStale of 10 days lets the HTTP cache answer with a stored profile up to ten days
			// past its freshness.
			com.squareup.okhttp.Call call = Constants.getClient(this)
					.newCall(
							new Request.Builder()
							.url(profile_url)
							.cacheControl(
									new CacheControl.Builder()
									.maxStale(10,
											TimeUnit.DAYS)
											.build()).build());
			call.enqueue(callback);
		}

		findViewById(R.id.find_a_friend).setOnClickListener(this);
		connect_random = findViewById(R.id.connect_random);
		// Users who left the random stranger programme get a disabled button with no click
		// listener.
		if (PrefManager.getInstance(this).is_unsubscribed_from_random_stranger_programme())
			connect_random.setEnabled(false);
		else
			connect_random.setOnClickListener(this);

		RecyclerView drawerListView = (RecyclerView) findViewById(R.id.recycler_left_drawer);


		drawerListAdapter = new DrawerListAdapter2();
		drawerListView.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL,false));
		drawerListView.setAdapter(drawerListAdapter);
		

		// BIND_AUTO_CREATE creates the service if needed; everything that needs it continues in
		// mConnection.onServiceConnected.
		bindService(new Intent(this, ChatClientService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		new MarketRating(this, 1);

		new GetNumOnlineUsers().execute();

	}

	/**
	 * Fills the drawer header from the profile in shared preferences: avatar, own username and the
	 * getAslString summary; tapping it opens EditProfileActivity.
	 */
	private void setSelfProfile() {
		ChatUser self_user = new ChatUser(prefs.getSharedPrefs());
		ImageView iv =  (ImageView) drawer.findViewById(R.id.your_avatar);
		Constants.getPicasso(this).load(self_user.getUserAvatarUrl()).transform(Constants.getTransformation()).into(iv);
		
		TextView title = (TextView) drawer.findViewById(R.id.your_username);
		String t = "You ("+self_username+")";
		title.setText(t);
		
		TextView details = (TextView) drawer.findViewById(R.id.your_details);
		details.setText(self_user.getAslString());
		
		drawer.findViewById(R.id.your_profile).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ChatActivity.this, EditProfileActivity.class));
			}
		});

	}

	 
	/**
	 * Recolours the toolbar, status bar and tab strip from the page's colour group. Skipped when
	 * the user turned off colourful users or when the index is negative, as the drawer passes -1
	 * on open.
	 */
	private void changeToolbarColor(int index) {
		if (prefs.isDisabledColorfulUsers() || index <= -1)
			return;
		MaterialColorGroup group = pagerAdapter.getColorGroup(index);
		toolbar.setBackgroundResource(group.actionbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			// setStatusBarColor only takes effect while the window draws system bar backgrounds,
			// so the flag is set first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			
			window.setStatusBarColor(getResources().getColor(group.statusbar));
		}
		
		strip.setTextColor(getResources().getColor(group.actionbar));
		strip.setTabIndicatorColor(getResources().getColor(group.actionbar));
		strip.setDrawFullUnderline(false);
		
	}
	
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's state after creation and any restore.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Back with the drawer open leaves the activity; back with it closed opens the drawer.
	 */
	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			finish();
			super.onBackPressed();
		} else
			drawer.openDrawer(GravityCompat.START);
	}

	private boolean isOpen(ChatUser chat) {
		if (viewpagerdata != null) {
			for (ChatUser item : viewpagerdata) {
				if (item.bare_jid.equals(chat.bare_jid))
					return true;
			}
		}
		return false;
	}

	/**
	 * Asks for confirmation; on Block the contact's page is closed first and then the service
	 * blocks the bare JID.
	 */
	public void confirmBlockContact(final ChatUser user) {
		final String bareJid = user.bare_jid;
		new AlertDialog.Builder(this)
		.setMessage(
				"Block " + user.getDisplayName()
				+ " from sending you messages ?\n\n"
				+ user.getDisplayName()
				+ " will also be deleted from your contacts")
				.setPositiveButton("Block", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeChat(user);
						chatService.blockUser(bareJid);

					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unbindService(mConnection);
		if (chatService != null)
			chatService.setXMPPListener(null);
		soundPlayer.release();
	}

	public void openDrawer() {
		drawer.openDrawer(GravityCompat.START);
	}

	/**
	 * Unmutes in the service, then moves the drawer's own instance back to the NORMAL group and
	 * redraws it.
	 */
	public void unmuteContact(ChatUser user) {
		chatService.unMuteUser(user.bare_jid);
		ChatUser u = drawerListAdapter.findItem(user);
		if (u != null)
			u.setUserGroup(ChatUser.UserGroups.NORMAL);
		drawerListAdapter.notifyUserChanged(u);
		drawerListAdapter.notifyDataSetChanged();
		showToast("User unmuted");

	}

	/**
	 * On confirm the service mutes the JID and the drawer's instance moves to the MUTED group,
	 * which switches its counter to the mute icon on redraw.
	 */
	public void confirmMuteContact(final ChatUser user) {
		final String bareJid = user.bare_jid;
		new AlertDialog.Builder(this)
		.setMessage(
				"Mute this user ?\n\nYou will not recieve any further notifications from this user")
				.setPositiveButton("Mute", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						chatService.muteUser(bareJid);
						ChatUser u = drawerListAdapter.findItem(user);
						if (u != null)
							u.setUserGroup(ChatUser.UserGroups.MUTED);
						drawerListAdapter.notifyUserChanged(u);
						drawerListAdapter.notifyDataSetChanged();

					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * The dialog names the contact by real name when one is set, otherwise by username; confirming
	 * closes the page and removes the contact through the service.
	 */
	public void confirmDeleteContact(final ChatUser u) {
		String name = u.username;
		if (u.real_name != null)
			name = u.real_name;
		new AlertDialog.Builder(this)
		.setMessage(
				"Delete " + name
				+ " ?\n\nCaution: This action is irreversible")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						closeChat(u);
						chatService.removeUser(u.bare_jid);

					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * Incoming one-to-one messages are keyed by the sender's bare JID.
	 */
	@Override
	public void onChatMessage(final ChatMessage msg) {
		final String bare_jid = XmppStringUtils
		.parseBareJid(msg.message.getFrom());

		addChatMessage(msg, bare_jid);
	}
	
	
	/**
	 * Upload progress belongs to a message being sent, so the recipient's bare JID finds the page;
	 * with no live page the update is dropped.
	 */
	@Override
	public void onChatMessageUploadProgress(final ChatMessage msg,final long totalBytes,final long uploadedBytes) {
		final String bare_jid = XmppStringUtils
		.parseBareJid(msg.message.getTo());
		
		final ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(bare_jid);
		if (fragment != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					fragment.onChatMessageUploadProgress(msg, totalBytes, uploadedBytes);
				}
			});
		}
	}

	/**
	 * Shared path for one-to-one and group messages, run on the UI thread. A live page for the JID
	 * gets the message; otherwise the contact's unread count rises. The contact also gets the new
	 * preview and moves to the top of the drawer. While paused a notification is posted with the
	 * mute flag; otherwise a sound plays unless the contact is muted. A JID missing from the
	 * contact list leaves isMuted false.
	 */
	private void addChatMessage(final ChatMessage msg, final String bare_jid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				boolean incrementUnread = false;
				ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(bare_jid);
				if (fragment != null)
					fragment.onChatMessageAdded(msg);
				else
					incrementUnread = true;

				ArrayList<ChatUser> list = drawerListAdapter.getContactsList();
				boolean isMuted = false;
				for (ChatUser u : list) {
					if (u.getBare_jid().equals(bare_jid)) {
						isMuted = u.isUserMuted();
						u.updateLastMessage(msg);
						if (incrementUnread)
							u.unread_msgs++;
						drawerListAdapter.notifyNewMessage(u);
						break;
					}
				}

				if (isPaused)
					NotificationHelper.getInstance(ChatActivity.this).notify(msg, isMuted);
				else if (!isMuted) {
					soundPlayer.playNewMessage();
				}

			}
		});
	}

	/**
	 * Group messages go through addChatMessage under the room's bare JID.
	 */
	@Override
	public void onGroupChatMessage(ChatMessage msg) {
		String jid;
		// our own messages carry the room as recipient
		if (msg.message_type == ChatMessage.MessageTypes.OUTGOING)
			jid = msg.message.getTo();
		else
			jid = msg.message.getFrom();

		addChatMessage(msg, XmppStringUtils.parseBareJid(jid));
	}

	/**
	 * A ban notice is shown as an ordinary group message for that room.
	 */
	@Override
	public void onUserBannedFromMuc(ChatMessage msg, ChatUser chatRoom) {
		onGroupChatMessage(msg);
	}

	/**
	 * Older history from the service goes to the matching live page; for_jid may carry a resource,
	 * hence the bare-JID parse.
	 */
	@Override
	public void onOldMessagesLoaded(final String for_jid,
			final ArrayList<ChatMessage> msgs) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String jid = XmppStringUtils.parseBareJid(for_jid);
				ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(jid);
				if (fragment != null)
					fragment.onChatMessageLoaded(msgs);

			}
		});

	}

	/**
	 * An outgoing message appears on its recipient's page as soon as sending starts.
	 */
	@Override
	public void onChatMessageSending(final ChatMessage msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String jid = XmppStringUtils.parseBareJid(msg.message.getTo());
				ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(jid);
				if (fragment != null)
					fragment.onChatMessageAdded(msg);
			}
		});

	}

	@Override
	public void onChatMessageDeleted(final ChatMessage msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String jid = XmppStringUtils.parseBareJid(msg.message.getTo());
				ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(jid);
				if (fragment != null)
					fragment.onChatMessageDeleted(msg);
			}
		});

	}

	/**
	 * The sent sound plays on the calling thread; then each live chat page is asked whether it
	 * holds this stanza id, and the search stops at the first that returns true.
	 */
	@Override
	public void onChatMessageSent(final String stanzaId) {
		soundPlayer.playMessageSent();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WeakHashMap<Integer, BaseChatFragment> fragments = pagerAdapter
						.getFragments();
				for (int key : fragments.keySet()) {
					Fragment frag = fragments.get(key);
					if (frag instanceof ChatViewFragment) {
						ChatViewFragment fragment = (ChatViewFragment) frag;
						if (fragment.onChatMessageSent(stanzaId))
							break;
					}
				}

			}
		});
	}

	/**
	 * Same search as for sent messages, marking delivery instead.
	 */
	@Override
	public void onChatMessageDelivered(final String stanzaId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WeakHashMap<Integer, BaseChatFragment> fragments = pagerAdapter
						.getFragments();
				for (int key : fragments.keySet()) {
					Fragment frag = fragments.get(key);
					if (frag instanceof ChatViewFragment) {
						ChatViewFragment fragment = (ChatViewFragment) frag;
						if (fragment.onChatMessageDelivered(stanzaId))
							break;
					}
				}

			}
		});

	}

	private void refreshAdapter(final ChatAdapter toRefresh) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				toRefresh.notifyDataSetChanged();

			}
		});

	}

	/**
	 * Presence changes redraw the whole drawer so online dots update; the title bar is refreshed
	 * only when a live page exists for that contact.
	 */
	@Override
	public void onUserPresenceChanged(String bareJid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				drawerListAdapter.notifyDataSetChanged();

			}
		});

		if (viewpagerdata.size() > 0 && pagerAdapter.getChatFragmentFromJid(bareJid) != null) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateTitleBar(pager.getCurrentItem());
				}
			});

		}
	}

	@Override
	public void rosterEntryAdded(String entry) {

	}

	@Override
	public void rosterEntryDeleted(String entry) {

	}

	/**
	 * A failed send is reported to the recipient's page when it is live.
	 */
	@Override
	public void onChatMessageFailed(final ChatMessage msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String jid = XmppStringUtils.parseBareJid(msg.message.getTo());
				ChatViewFragment fragment = pagerAdapter.getChatFragmentFromJid(jid);
				if (fragment != null)
					fragment.onChatMessageFailed(msg);
			}
		});

	}

	@Override
	public void onRoomJoined(String room) {

	}

	@Override
	public void onRoomLeft(String room) {

	}

	/**
	 * New contacts always enter the drawer; one already marked open also becomes the last page,
	 * the drawer closes, the pager jumps to it, and a group chat joins its room.
	 */
	@Override
	public void onUserAdded(final ChatUser user) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				drawerListAdapter.notifyUserAdded(user);
				if (user.isOpen()) {
					viewpagerdata.add(user);
					pagerAdapter.notifyDataSetChanged();
					drawer.closeDrawers();
					pager.setCurrentItem(pagerAdapter.getCount()-1,true);
					if (user.isMUC()) chatService.joinMUCRoom(user);
				}
			}
		});
	}

	/**
	 * Leaves every open group room, marks all chats closed in the drawer, empties viewpagerdata so
	 * only the notice board remains, persists the change and opens the drawer.
	 */
	private void closeAllChats() {
		for (ChatUser c : viewpagerdata) {
			String bare_jid = c.getBare_jid();
			if (Utils.isFromMuc(bare_jid))
				chatService.leaveRoom(bare_jid);

		}
		drawerListAdapter.closeAllChats();
		drawerListAdapter.notifyDataSetChanged();
		viewpagerdata.clear();
		pagerAdapter.notifyDataSetChanged();
		chatService.runOnDatabaseThread_CloseAllChats();
		drawer.openDrawer(GravityCompat.START);
	}

	/**
	 * Finds the page through ChatUser.equals; a chat without a page is left alone.
	 */
	public void closeChat(ChatUser user) {
		int size = viewpagerdata.size();
		int indexToClose = -1;
		if (size > 0) {
			for (int i = 0 ; i < size ; i++) {
				if (viewpagerdata.get(i).equals(user)) {
					indexToClose = i;
					break;
				}
			}
		}
		if (indexToClose > -1)
			closeChat(indexToClose);
	}

	/**
	 * Leaves the room for a group chat, then closes the chat only when the drawer holds a contact
	 * for that JID. Removing the entry shifts later chats down one page before the pager rebuilds,
	 * and with the last chat gone the drawer opens.
	 */
	private void closeChat(int pagerIndex) {
		String bare_jid = viewpagerdata.get(pagerIndex).getBare_jid();
		if (Utils.isFromMuc(bare_jid)) chatService.leaveRoom(bare_jid);
		final ChatUser c = drawerListAdapter.findItem(bare_jid);
		if (c != null) {
			c.closeChat();
			drawerListAdapter.notifyUserChanged(c);
			viewpagerdata.remove(pagerIndex);
			pagerAdapter.notifyDataSetChanged();
			chatService.runOnDatabaseThread_CloseChat(bare_jid);
			if (viewpagerdata.size() == 0) drawer.openDrawer(GravityCompat.START);

		}

	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onConnecting() {

		onConnected();
	}

	@Override
	public void onConnectionError() {

	}

	/**
	 * Drops the contact's row from the drawer by bare JID.
	 */
	@Override
	public void onUserRemoved(final String bareJid) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ChatUser c = drawerListAdapter.findItem(bareJid);
				drawerListAdapter.notifyUserRemoved(c);
			}
		});
	}

	@Override
	public void onUserUpdated(final ChatUser user) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				drawerListAdapter.notifyUserChanged(user);

			}
		});

	}

	/**
	 * Sends through the service, then gives the contact's drawer row the new preview and moves it
	 * to the top.
	 */
	public void sendChatMessage(ChatUser user, ChatMessage message) {
		chatService.sendChatMessage(message);
		ChatUser u = drawerListAdapter.findItem(user);
		if (u != null) {
			u.updateLastMessage(message);
			drawerListAdapter.notifyNewMessage(u);
		}

	}

	/**
	 * Does nothing before the service binds.
	 */
	public void getOldMessages(String toJid, int count) {
		if (chatService != null)
			chatService.getOldChatMessages(toJid, count);
	}

	public void listBlockedUsers() {
		chatService.listBlockedUsers();
	}

	public void inviteUsersFragment(String roomusername, String roomTitle) {
		InviteUsersDialogFragment fragment = new InviteUsersDialogFragment();
		fragment.setData(chatService, roomusername, roomTitle, drawerListAdapter.buildList());

		fragment.show(getSupportFragmentManager(), "invite users");

	}

	public void deleteAllMessages(String bareJid) {
		chatService.runOnDatabaseThread_DeleteAllMsgs(bareJid);

	}

	/**
	 * Builds a file message from the own JID to toJid, typed groupchat for rooms and chat
	 * otherwise, and hands it to the service.
	 */
	public void sendFile(File toSend, String toJid, boolean isMuc) {
		ChatMessage message = ChatMessage
				.createFileMessage(toSend, self_jid, toJid,
						(isMuc) ? Message.Type.groupchat : Message.Type.chat);

		chatService.sendFile(message);
	}

	public void sendFile(ChatMessage msg) {
		chatService.sendFile(msg);
	}

	public void deleteMessage(ChatMessage msg) {
		chatService.runOnDatabaseThread_DeleteMessage(msg);
	}

	/**
	 * Replaces the drawer entry for this contact with the given object, then saves it through the
	 * service.
	 */
	public void addToContactsButtonClicked(ChatUser user) {
		final ChatUser old = drawerListAdapter.findItem(user);
		drawerListAdapter.notifyUserRemoved(old);
		drawerListAdapter.notifyUserAdded(user);
		chatService.updateChatUser(user);
	}

	public long getLastActivity(String bareJid) {
		return chatService.getLastActivity(bareJid);
	}

	/**
	 * Shows the profile dialog with two actions: a private chat with that user, or opening a chat
	 * picked from the dialog's list, which is focused if already in the drawer and otherwise added
	 * through the service.
	 */
	public void viewProfile(final String username) {
		ViewProfileFragment frag = new ViewProfileFragment();

		frag.setUsername(
				username,
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startPrivateChatWithThisUser(username);

					}
				},
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View arg1,
							int position, long arg3) {
						ChatUser u = (ChatUser) adapterView.getAdapter()
								.getItem(position);
						u.openChat();
						ChatUser user = drawerListAdapter.findItem(u);
						if (user != null)
							openChat(user);
						else {
							chatService.addUser(u);
						}

					}
				});

		frag.show(getSupportFragmentManager(), "viewprofile");

	}

	/**
	 * In an XMPP room the resource of a sender address is the occupant's nickname, which is used
	 * here as the username.
	 */
	private void startPrivateChatWithThisUser(ChatMessage msg) {
		String username = XmppStringUtils.parseResource(msg.message.getFrom());
		startPrivateChatWithThisUser(username);
	}

	/**
	 * Forwards toolbar taps to the current page when its fragment is live.
	 */
	@Override
	public void onToolbarClicked() {
		BaseChatFragment fragment = pagerAdapter.getLoadedFragment(pager
				.getCurrentItem());
		if (fragment != null)
			fragment.onToolbarClicked();
	}

	/**
	 * A known contact is focused; an unknown one is created as an open chat and passed to the
	 * service, which updates it and then adds it.
	 */
	public void startPrivateChatWithThisUser(String username) {
		String bareJid = Utils.fromUsernameToJid(username);
		ChatUser user = drawerListAdapter.findItem(bareJid);

		if (user != null)
			openChat(user);
		else {
			ChatUser u = new ChatUser(Utils.fromUsernameToJid(username));
			u.openChat();
			chatService.updateChatUserAndThenAdd(u);
		}

	}

	/**
	 * runOnUiThread runs the body at once when already on the main thread. An open chat only
	 * selects its page; a closed one is marked open, joins its room if a group chat, becomes the
	 * last page, is saved as open and is selected. The drawer closes in both cases.
	 */
	private void openChat(final ChatUser chat) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (chat.isOpen()) {
					// page 0 is the notice board, chats start at 1
					for (int i = 0; i < viewpagerdata.size(); i++) {
						if (viewpagerdata.get(i).getBare_jid()
								.equals(chat.bare_jid)) {
							pager.setCurrentItem(i + 1);
						}
					}

				} else {
					chat.openChat();
					if (chat.isMUC()) chatService.joinMUCRoom(chat);
					viewpagerdata.add(chat);
					pagerAdapter.notifyDataSetChanged();
					chatService.runOnDatabaseThread_OpenChat(chat.bare_jid);
					pager.setCurrentItem(pagerAdapter.getCount()-1,true);

				}
				drawer.closeDrawers();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);
		// A successful AddContact result carries the contact in its extras; a known contact is
		// opened, a new one is added through the service, and any error gives a retry toast.
		if (requestCode == ADD_CONTACT) {

			if (resultCode == Activity.RESULT_OK) {

				try {
					Bundle b = in.getExtras();
					ChatUser u = new ChatUser(b);
					u.openChat();
					if (drawerListAdapter.findItem(u) != null)
						openChat(drawerListAdapter.findItem(u));
					else
						chatService.addUser(u);
				} catch (Exception e) {
					showToast("Error occurred, please retry");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Click handler for the random stranger and find-a-friend buttons registered in onCreate.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connect_random:
			new ConnectRandomUser().execute();
			break;

		case R.id.find_a_friend:
			startActivityForResult(
					new Intent(ChatActivity.this, AddContact.class),
					ADD_CONTACT);
			break;
		}

	}

	/**
	 * Blocking OkHttp call that returns the body as text, so it is only called from AsyncTask
	 * background methods.
	 */
	private String getPage(String url) throws IOException {

		com.squareup.okhttp.Call call = Constants.getClient(this).newCall(
				new Request.Builder()
				.url(url)
				.build());
		Response resp = call.execute();
		return resp.body().string();

	}

	/**
	 * For female "12" and males "7" the text is ":12   :7"; the female icon covers index 0 and the
	 * male icon index 6, because the second colon sits at female.length() + 1 + 3.
	 */
	private Spanned getSpanned(String female, String males) {
		Bitmap femi = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_female_2_icon);
		Bitmap mi = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_male_2_icon);

		// the ':' placeholders are replaced by the gender icons
		SpannableStringBuilder builder = new SpannableStringBuilder(":"
				+ female + "   :" + males);
		builder.setSpan(new ImageSpan(this, femi, ImageSpan.ALIGN_BOTTOM), 0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new ImageSpan(this, mi, ImageSpan.ALIGN_BOTTOM),
				female.length() + 1 + 3, female.length() + 2 + 3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}


	/**
	 * Copies title, subtitle and avatar from the page's fragment to the toolbar, the avatar being
	 * an Integer resource id or a String. Viewing a chat also zeroes its unread count in the
	 * drawer. Nothing changes when the page has no live fragment.
	 */
	private void updateTitleBar(int position) {

		BaseChatFragment fragment = pagerAdapter.getLoadedFragment(position);
		if (fragment != null) {

			setTitle(fragment.getTitle());
			setSubtitle(fragment.getPageSubtitle());
			Object avatar = fragment.getAvatar();
			if (avatar instanceof Integer)
				setIcon((Integer) avatar);
			else if (avatar instanceof String) {
				setIcon((String) avatar);
			}

			String bare_jid = fragment.getBareJid();
			if (bare_jid != null) {
				ChatUser c = drawerListAdapter.findItem(bare_jid);
				if (c != null && c.bare_jid.equals(bare_jid)) {
					c.unread_msgs = 0;
					drawerListAdapter.notifyUserChanged(c);
				}
			}
			supportInvalidateOptionsMenu();
		} else
			Log.i("Rowan", "fragment is null");

	}

	/**
	 * A null or empty list gives a toast; otherwise a multi-choice dialog lists the blocked users
	 * by local part.
	 */
	@Override
	public void onListBlockedUsers(final ArrayList<String> users) {
		if (users == null || users.size() == 0) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ChatActivity.this, "You have not blocked anyone yet", Toast.LENGTH_SHORT).show();

				}
			});
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final CharSequence[] items = new CharSequence[users.size()];
					for (int i = 0; i < users.size(); i++)
						items[i] = XmppStringUtils.parseLocalpart(users.get(i));
					final ArrayList<Integer> selectedPos = new ArrayList<Integer>(items.length);
					new AlertDialog.Builder(ChatActivity.this)
					.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// The cast to Integer picks the remove(Object) overload, deleting the
							// checked value instead of the element at index which.
							if (isChecked) selectedPos.add(which);
							else
								selectedPos.remove((Integer) which);

						}
					}).setPositiveButton("Unblock", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							for (Integer pos : selectedPos) {
								// Each full JID is rebuilt from the local part shown in the dialog
								// before unblocking.
								String jid = Utils.fromUsernameToJid(items[pos].toString());
								chatService.unblockUser(jid);
							}
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setTitle("Blocked Contacts").create().show();
				}
			});
		}
	}

	/**
	 * Sorts in place, largest lastMessageTime first: times 900, 500 and 0 come out in that order,
	 * so chats without a recorded time sink to the end. Collections.sort is stable, so ties keep
	 * their order.
	 */
	private ArrayList<ChatUser> sortChatsList(ArrayList<ChatUser> chatsList) {
		// newest conversation first
		Collections.sort(chatsList,new Comparator<ChatUser>() {

			@Override
			public int compare(ChatUser lhs, ChatUser rhs) {
				return (lhs.lastMessageTime < rhs.lastMessageTime)?1:
					((lhs.lastMessageTime > rhs.lastMessageTime)?-1:0);
			}
		});
		return chatsList;
	}

	/**
	 * True between onPause and onResume; addChatMessage uses it to choose a notification over an
	 * in-app sound.
	 */
	boolean isPaused = false;
	/**
	 * Filled in onResume from the notification helper and emptied by processUnreadMessages.
	 */
	ArrayList<ChatMessage> unreadmsgs;
	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
		soundPlayer.onPause();
	}

	/**
	 * Counts each collected message as unread for its sender and refreshes that contact's preview
	 * and position, then clears the list so the same messages are not counted twice. Messages from
	 * JIDs not in the contact list are skipped.
	 */
	private void processUnreadMessages() {
		for (ChatMessage msg : unreadmsgs) {
			String bare_jid = XmppStringUtils.parseBareJid(msg.message.getFrom());
			for (ChatUser u : drawerListAdapter.getContactsList()) {
				if (u.getBare_jid().equals(bare_jid)) {
					u.updateLastMessage(msg);
					u.unread_msgs++;
					drawerListAdapter.notifyNewMessage(u);
					break;
				}
			}
		}
		unreadmsgs.clear();
	}

	/**
	 * Kicks the message's author from the room, using the username the message reports.
	 */
	public void kickParticipant(ChatUser room, ChatMessage msg) {
		chatService.kickParticipant(room.bare_jid, msg.getUsername());
	}

	/**
	 * Copies the helper's unread messages before clearing notifications, so they survive the
	 * clear. Any unread message opens the drawer, and a bound service that is not connected is
	 * told to reconnect.
	 */
	@Override
	public void onResume() {
		isPaused = false;
		soundPlayer.onResume();
		unreadmsgs = new ArrayList<ChatMessage>(NotificationHelper.getInstance(this).getUnreadMsgs());
		NotificationHelper.getInstance(this).clearNotifications();
		if (unreadmsgs != null && unreadmsgs.size() > 0)
			drawer.openDrawer(Gravity.LEFT);
		if (chatService != null && !chatService.isConnected()) chatService.doConnect();
		super.onResume();
	}

}
