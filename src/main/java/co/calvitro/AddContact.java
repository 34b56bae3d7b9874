/*
 * Shows a swipeable set of pages for finding people and chat rooms: a nearby-members page (offered
 * only when a stored location exists), a search page and a popular-rooms page, with the toolbar
 * title and subtitle following the selected page. The pager adapter is built in onCreate but
 * attached only when the chat service connects after onResume binds it, because the rooms page is
 * created from that service; onPause drops the binding. A room-creation dialog returns the created
 * user to the caller as a result bundle. A background task loads positions from a server as JSON
 * and adds them to a map as markers.
 */
package co.calvitro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.BaseActivity;
import co.calvitro.extras.Constants;
import co.calvitro.fragments.CreateMucRoomFragment;
import co.calvitro.fragments.NearbyUsersFragment;
import co.calvitro.fragments.PopularRoomsFragment;
import co.calvitro.fragments.SearchContactFragment;
import co.calvitro.objects.ChatUser;
import co.calvitro.services.ChatClientService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContact extends BaseActivity {

	/**
	 * Built in onCreate but handed to the pager only in onServiceConnected, so no page fragment
	 * exists before the service is bound.
	 */
	private ViewPagerAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_add_contact);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		LayoutInflater.from(this);

		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// Runs before the adapter is attached, so getCurrentItem() is 0 and the title is that of
		// the first entry in pages: "Nearby Members" when a location is known, otherwise "Search".
		updateTitle(pager.getCurrentItem());

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Keeps the toolbar title, subtitle and colour in step with the page the user
				// lands on.
				updateTitle(arg0);
			}
		});

	}

	/**
	 * Maps pager positions to page kinds through the pages array, so positions shift when the
	 * nearby page is left out: position 0 is SEARCH in the two-page layout but NEARBY in the
	 * three-page one.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		final static int PAGE_NEARBY = 0, PAGE_SEARCH = 1, PAGE_ROOMS = 2;
		Integer[] pages;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
			PrefManager prefs = PrefManager.getInstance(AddContact.this);
			// Tries once to obtain a location; hasLocation is checked again afterwards, so the
			// nearby page is included only if a location is available by the time the constructor
			// continues.
			if (!prefs.hasLocation())
				prefs.updateLocation(AddContact.this);
			// the nearby page is only offered when a location is known
			if (prefs.hasLocation()) {
				pages = new Integer[] {
						PAGE_NEARBY, PAGE_SEARCH, PAGE_ROOMS
				};
			} else {
				pages = new Integer[] {
						PAGE_SEARCH, PAGE_ROOMS
				};

			}
		}

		@Override
		public int getCount() {

			return pages.length;
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			// index must lie below pages.length; the default branch is not reached for any value
			// the constructor puts in pages.
			switch (pages[index]) {
			case PAGE_NEARBY:
				fragment = new NearbyUsersFragment();
				break;
			case PAGE_SEARCH:
				fragment = new SearchContactFragment();
				break;
			case PAGE_ROOMS:
				// Reads chatService at creation time; onServiceConnected sets it before attaching
				// the adapter, so the first creation receives the bound service.
				fragment = PopularRoomsFragment.getFragment(chatService);
				break;

			default:
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (pages[position]) {
			case PAGE_NEARBY:
				title = "Nearby Members";
				break;
			case PAGE_SEARCH:
				title = "Search";
				break;
			case PAGE_ROOMS:
				title = "Popular Rooms";
				break;

			default:
				break;
			}
			return title;
		}

		/**
		 * Not a pager callback; updateTitle uses it to fill the toolbar subtitle.
		 */
		public CharSequence getPageSubtitle(int position) {
			String title = null;
			switch (pages[position]) {
			case PAGE_NEARBY:
				title = "Members closest to you";
				break;
			case PAGE_SEARCH:
				title = "Search for user or chat room";
				break;
			case PAGE_ROOMS:
				title = "Tap to join a chat room";
				break;

			default:
				break;
			}
			return title;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Rebuilds the options menu whenever the page set changes.
			getSupportActionBar().invalidateOptionsMenu();
		}
	}

	private void updateTitle(int pagepos) {
		setTitle(adapter.getPageTitle(pagepos));
		setSubtitle(adapter.getPageSubtitle(pagepos));
		updateToolbarColor();

	}

	private void createChatRoomDialog() {
		CreateMucRoomFragment frag = CreateMucRoomFragment.getFragment(
				chatService, new CreateMucRoomFragment.RoomCreated() {
					@Override
					public void onRoomCreated(ChatUser u) {
						// A null user is how the dialog reports a failed creation.
						if (u == null) {
							showToast("Error while creating the room");
						} else {
							finishWithResult(u.toBundle());
						}
					}
				});
		frag.show(getSupportFragmentManager(), "createroom");
	}

	/**
	 * The calling activity receives RESULT_OK with the user's bundle as intent extras.
	 */
	private void finishWithResult(Bundle b) {
		Intent i = new Intent();
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the bindService in onResume, so each pause releases the binding made by the
		// preceding resume.
		unbindService(mConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent bindIntent = new Intent(this, ChatClientService.class);
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/* Service Related Methods and Fields */
	ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast requires the service to return its LocalBinder, i.e. to run in this
			// process.
			chatService = ((ChatClientService.LocalBinder) binder)
					.getService();
			pager.setAdapter(adapter);
			// With three pages, position 1 is Search; with two, position 0 is Search, so both
			// layouts open on the search page.
			if (adapter.getCount() > 2) {
				pager.setCurrentItem(1);
			} else {
				pager.setCurrentItem(0);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			chatService = null;
		}
	};

	/**
	 * Fetches positions on a worker thread and adds them as markers to the map given in the
	 * constructor on the UI thread.
	 */
	class GetMarkers extends AsyncTask<Void, Void, ArrayList<MarkerOptions>> {
		GoogleMap gmap;

		public GetMarkers(GoogleMap gmap) {
			this.gmap = gmap;
		}

		@Override
		protected ArrayList<MarkerOptions> doInBackground(Void... params) {
			try {
				// The request accepts a cached response up to 100 minutes old, so repeated runs
				// need not hit the network.
				Call call = Constants
						.getClient(AddContact.this)
						.newCall(
								new Request.Builder()
										.url("http://chat-server.example/xmpp/v2/people_in_distance.php")
										.cacheControl(
												new CacheControl.Builder()
														.maxAge(100,
																TimeUnit.MINUTES)
														.build()).build());

				Response res = call.execute();

				String page = res.body().string();
				// Expects a top-level array of objects; a missing "g" makes getInt throw and
				// discards the whole list, while missing "lat", "lon" or "u" do not stop parsing
				// because opt getters are used.
				JSONArray ar = new JSONArray(page);
				int len = ar.length();
				ArrayList<MarkerOptions> list = new ArrayList<MarkerOptions>(
						len);
				MarkerOptions options;
				BitmapDescriptor icon;
				JSONObject ob;
				for (int i = 0; i < len; i++) {
					ob = ar.getJSONObject(i);
					// Value 0 picks one icon and any other value picks the other.
					if (ob.getInt("g") == 0) {
						// female
						icon = BitmapDescriptorFactory
								.fromResource(R.drawable.marker_female);
					} else {
						// male
						icon = BitmapDescriptorFactory
								.fromResource(R.drawable.marker_males);
					}
					options = new MarkerOptions().icon(icon).position(
							new LatLng(ob.optDouble("lat"), ob
									.optDouble("lon")));
					options.title(ob.optString("u"));
					list.add(options);
				}
				Log.i("AppDebug", "returning " + list.size() + " markers");
				return list;
			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			}
			// Network and parse failures both end here with null, which onPostExecute treats as
			// nothing to add.
			Log.i("AppDebug", "returning null markers");

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MarkerOptions> opts) {
			if (opts != null) {
				for (MarkerOptions o : opts) {
					gmap.addMarker(o);
				}
				Log.i("AppDebug", "markers added");
			}
		}
	}

	private ViewPager pager;

	/**
	 * Set and cleared by mConnection; read when the rooms page is created.
	 */
	ChatClientService chatService;

}
