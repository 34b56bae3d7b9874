/*
 * Pages through a server list of nearby members and shows them in a scrolling list inside the host
 * activity. As the user scrolls near the bottom, a background task asks for the next page, using
 * the number of rows already shown as the offset, and hands the parsed users to the adapter, which
 * appends them. A text footer is shown only while a request is running. Tapping a user opens a
 * profile dialog, and choosing to chat from it returns that user's bundle to the caller and
 * finishes the activity.
 */
package co.calvitro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatUser;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class NearbyUsersFragment extends Fragment {

    /**
     * Login name of the current user, read once in onCreateView and sent with every page request.
     */
    private String username;
    private NearbyUsersAdapter nearbyUsersAdapter;
    private ArrayList<ChatUser> nearbyUsersData;
    private ListView lv;
    private ProgressBar addContactBar;
    private TextView footerView;
    /**
     * Current page request; each AsyncTask can run only once, so a fresh one replaces it after it
     * finishes.
     */
    private UsersLoader loadertask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.nearbyUsersAdapter = new NearbyUsersAdapter(inflater);

        // Takes the first element of the stored login pair as the name sent to the server.
        this.username = PrefManager.getInstance(getActivity())
                .getLogin().first;

        View rootView = inflater.inflate(
                R.layout.activity_add_contact_page_nearby_users, null);

        addContactBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        addContactBar.setVisibility(View.GONE);

        lv = (ListView) rootView.findViewById(R.id.listView1);

        footerView = new TextView(getActivity());
        footerView.setText("Getting nearby members");
        footerView.setGravity(Gravity.CENTER);
        int pad = Utils.calculateDpToPixel(getActivity(), 10);
        footerView.setBackgroundResource(R.color.indigo_500);
        footerView.setTextColor(Color.WHITE);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        footerView.setPadding(pad, pad, pad, pad);
        footerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

        // The footer is added before the adapter is set so the list accepts footer changes later,
        // then removed at once so it appears only while a request runs.
        lv.addFooterView(footerView);
        lv.setAdapter(this.nearbyUsersAdapter);
        lv.removeFooterView(footerView);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Starts loading while fewer than 20 rows remain below the visible ones, e.g.
                // first 10 plus 8 visible plus 20 gives 38, more than 35 total rows, so it loads.
                // Once an empty page arrives, the end flag stops further requests.
                if (firstVisibleItem + visibleItemCount + 20 > totalItemCount
                        && !nearbyUsersAdapter.isEndReached()) {

                    Log.i("NearbyDev", "loading....");
                    // A task that is pending or running is kept; only a missing or finished task
                    // is replaced, because a finished AsyncTask cannot be executed again.
                    if (loadertask == null
                            || loadertask.getStatus() == AsyncTask.Status.FINISHED) {
                        loadertask = new UsersLoader();
                    }
                    // Scroll events fire repeatedly, so a running request is never started a
                    // second time.
                    if (loadertask.getStatus() != AsyncTask.Status.RUNNING) {
                        Log.i("NearbyDev", "loading started");
                        loadertask.execute();
                    }
                }
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the list's own adapter gives null for the loading footer
                final ChatUser u = (ChatUser) parent.getItemAtPosition(position);
                if (u != null) {
                    ViewProfileFragment frag = new ViewProfileFragment();
                    // The profile dialog gets two handlers: a click that opens a chat with the
                    // tapped user, and an item click that opens a chat with whichever entry its
                    // own list holds at that position.
                    frag.setUsername(u.username,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    u.openChat();
                                    finishWithResult(u.toBundle());
                                }
                            },
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> parent, View view,
                                        int position, long id) {
                                    ChatUser u = (ChatUser) parent.getAdapter()
                                            .getItem(position);
                                    u.openChat();
                                    finishWithResult(u.toBundle());
                                }
                            });
                    frag.show(getActivity()
                            .getSupportFragmentManager(), "profile");
                }
            }
        });

        return rootView;
    }

    /**
     * Passes the chosen user's bundle back to whoever started the host activity and closes it, so
     * it needs the fragment to still be attached.
     */
    private void finishWithResult(Bundle b) {
        Intent i = new Intent();
        i.putExtras(b);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds every page loaded so far in one list. getCount doubles as the offset for the next
     * request.
     */
    public class NearbyUsersAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        ArrayList<ChatUser> data;
        /**
         * Set when the server returns an empty page, and never cleared, so no further loading is
         * triggered.
         */
        boolean endReached;

        public NearbyUsersAdapter(LayoutInflater mInflater) {
            this.mInflater = mInflater;
        }

        /**
         * A null batch (a failed request) changes nothing and leaves the end flag unset, so a
         * later scroll retries. The first batch becomes the backing list itself, and later ones
         * are appended to it.
         */
        public void addData(ArrayList<ChatUser> newData) {
            if (newData != null) {

                if (newData.size() == 0) {
                    endReached = true;
                }

                if (this.data == null) {
                    data = newData;
                } else {
                    this.data.addAll(newData);
                }
                notifyDataSetChanged();
            }
        }

        public boolean isEndReached() {
            return endReached;
        }

        @Override
        public int getCount() {
            return (data != null) ? data.size() : 0;
        }

        @Override
        public ChatUser getItem(int position) {
            // Returns null before any page has loaded.
            return (data != null) ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id of their own, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row and its cached child views when one is given, and inflates and
            // tags a new row only otherwise.
            if (convertView == null) {
                convertView = mInflater
                        .inflate(R.layout.list_item_nearby, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView
                        .findViewById(R.id.textView1);
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                holder.aslOrNumOnline = (TextView) convertView
                        .findViewById(R.id.textView);
                holder.lastactive = (TextView) convertView
                        .findViewById(R.id.textView2);
                holder.tdistance = (TextView) convertView
                        .findViewById(R.id.textView3);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatUser data = getItem(position);
            if (data != null) {

                holder.title.setText(data.getRealName());

                holder.lastactive.setVisibility(View.VISIBLE);

                holder.aslOrNumOnline.setText(data.getAgeSexString());

                // Online users get a green "online" label. Others show their last-active text in
                // grey.
                if (data.isOnline) {// online
                    holder.lastactive.setText("online");
                    holder.lastactive.setTextColor(getResources().getColor(
                            R.color.green_500));
                } else {
                    long lastActive = data.lastActive;

                    holder.lastactive.setText(data.getLastActiveString(getActivity()));
                    holder.lastactive.setTextColor(getResources().getColor(
                            R.color.grey_500));
                }

                holder.tdistance.setText(data.getDistanceString());

                // Loads the avatar asynchronously into the reused image view, showing the
                // placeholder until it arrives.
                Constants.getPicasso(getActivity())
                        .load(data.getUserAvatarUrl())
                        .transform(Constants.getTransformation())
                        .placeholder(R.drawable.ic_drawer_single_user_chat)
                        .into(holder.avatar);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView title;
            public ImageView avatar;
            public TextView aslOrNumOnline;
            public TextView lastactive;
            public TextView tdistance;
        }

    }

    private class UsersLoader extends AsyncTask<Void, Void, ArrayList<ChatUser>> {

        @Override
        protected ArrayList<ChatUser> doInBackground(Void... params) {

            // Rows already shown become the offset, e.g. after two pages of 20 users the request
            // asks from offset 40.
            int offset = nearbyUsersAdapter.getCount();
            StringBuilder url = new StringBuilder();
            url.append("http://api.example/xmpp/nearby_members.php").append("?username=")
                    .append(username).append("&offset=").append(offset);

            // Allows a cached response up to five minutes old, so scrolling back over the same
            // offset may not reach the server.
            Request request = new Request.Builder()
                    .url(url.toString())
                    .cacheControl(
                            new CacheControl.Builder().maxAge(5,
                                    TimeUnit.MINUTES).build()).build();
            ArrayList<ChatUser> users;
            try {
                Response response = Constants
                        .getClient(getActivity()).newCall(request)
                        .execute();

                // Expects a JSON array of user objects. Each one is turned into a ChatUser in
                // order.
                JSONArray ar = new JSONArray(response.body().string());
                int count = ar.length();
                users = new ArrayList<ChatUser>(count);
                for (int i = 0; i < count; i++) {
                    users.add(new ChatUser(ar.getJSONObject(i)));
                }
            } catch (Exception e) {
                users = null;
                e.printStackTrace();
            }

            return users;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, showing the loading footer.
            lv.addFooterView(footerView);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatUser> details) {
            // The footer is removed whether or not the request worked, and only a non-null result
            // reaches the adapter.
            lv.removeFooterView(footerView);
            if (details != null) {
                nearbyUsersAdapter.addData(details);
            }
        }
    }
}
