/*
 * Shows a person's profile in a dialog, together with the chat rooms that person has joined. The
 * caller sets the username and two callbacks through setUsername before showing it. onCreateView
 * also reads the user's own login and coordinates from PrefManager. onStart runs loader 1, whose
 * ViewProfileLoader receives both the target and the user's own data. onLoadFinished turns the
 * returned JSON into a ChatUser and fills in the fields and the rooms list. The button dismisses
 * the dialog and runs clickListener, and tapping a room dismisses it and runs onItemClickListener.
 */
package co.calvitro.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.objects.ChatUser;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfileFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<JSONObject> {
    ListView lv;
    LayoutInflater mInflater;
    ImageView iavatar;
    TextView tusername, tdistance, tasl, temailAndPhone, tRelationship, tabout,tisonline;
    ProgressBar pBar;
    /**
     * The user's own position, passed to the loader. The values are read through floatValue, so
     * they carry only float precision.
     */
    double self_latitude, self_longitude;
	String self_username;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        final PrefManager prefs = PrefManager.getInstance(getActivity());
        self_latitude = prefs.getLatitude().floatValue();
        self_longitude = prefs.getLongitude().floatValue();
        // Only the first part of the stored login pair is used, as the user's own username.
        self_username = prefs.getLogin().first;
        final View v = inflater.inflate(R.layout.activity_profile, null);
        lv = (ListView) v.findViewById(R.id.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog is dismissed before the caller's listener runs, and the listener
                // still receives the original adapter view and position.
                dismiss();
                // not set again when the dialog is recreated after a configuration change
                if (onItemClickListener != null) onItemClickListener.onItemClick(adapterView,view,i,l);
            }
        });
        tusername = (TextView) v.findViewById(R.id.textView1);
        tusername.setText(username);
        pBar = (ProgressBar) v.findViewById(R.id.progressBar);
        v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (clickListener!=null)
                    clickListener.onClick(v);
            }
        });
        tisonline = (TextView) v.findViewById(R.id.isonline);
        tasl = (TextView) v.findViewById(R.id.textView2);
        tRelationship = (TextView) v.findViewById(R.id.textView3);
        temailAndPhone = (TextView) v.findViewById(R.id.textView4);
        iavatar = (ImageView) v.findViewById(R.id.imageView1);
        tabout = (TextView) v.findViewById(R.id.textView5);
        tdistance = (TextView) v.findViewById(R.id.distance_in_km);
        getDialog().setTitle(username);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
        // initLoader reuses an existing loader with id 1 if there is one, and forceLoad makes it
        // fetch again. The profile therefore reloads on every onStart.
        getLoaderManager().initLoader(1,null,this).forceLoad();
	}

    String username;
    View.OnClickListener clickListener;
    AdapterView.OnItemClickListener onItemClickListener;
	public void setUsername(String username,View.OnClickListener onClickListener,AdapterView.OnItemClickListener onItemclickListener) {
		this.username = username;
		this.clickListener = onClickListener;
        this.onItemClickListener = onItemclickListener;
	}

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        // The spinner appears only when a new loader is created; onLoadFinished hides it.
        pBar.setVisibility(View.VISIBLE);
        ViewProfileLoader data = new ViewProfileLoader(getActivity());
        data.setUsername(username,self_username,self_latitude,self_longitude);
        return data;
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> listLoader, JSONObject object) {
        pBar.setVisibility(View.GONE);
        // When there is no result, only the spinner is hidden, and the fields keep what
        // onCreateView put in them.
        if (object == null) return;
        final ChatUser chat =new ChatUser(object);
        tasl.setText(chat.getAslString());
        // The name is tinted pink when ChatUser reports female and light blue otherwise.
        if (chat.isFemale()) {
            tusername.setTextColor(getResources().getColor(R.color.pink_500));
        } else {
            tusername.setTextColor(getResources().getColor(R.color.light_blue_500));
        }

        tRelationship.setText(chat.getRelationShipInterestedString(getResources()));

        temailAndPhone.setText(chat.getEmailPhoneString());
        // The email-and-phone line is hidden when the formatted text is empty, and the about text
        // is hidden when it is null or empty.
        if (StringUtils.isNullOrEmpty(temailAndPhone.getText())) temailAndPhone.setVisibility(View.GONE);
        if (StringUtils.isNullOrEmpty(chat.getAbout())) {
            tabout.setVisibility(View.GONE);
        } else {
            tabout.setText(chat.getAbout());
        }

        // The status line is made visible here and shows either "online" in green or the
        // last-active text in grey.
        tisonline.setVisibility(View.VISIBLE);
        if (chat.isOnline) {
            tisonline.setText("online");
            tisonline.setTextColor(getResources().getColor(R.color.green_500));
        } else {
            tisonline.setText(chat.getLastActiveString(getActivity()));
            tisonline.setTextColor(getResources().getColor(R.color.grey_500));
        }

        // The distance line appears only when ChatUser can produce a distance string; otherwise it
        // is hidden.
        if (chat.hasDistanceString()) {
            tdistance.setText(chat.getDistanceString());
            tdistance.setVisibility(View.VISIBLE);
        } else {
            tdistance.setVisibility(View.GONE);
        }

        // joined_muc is optional. When it is absent, no adapter is set and the list stays empty.
        JSONArray ar = object.optJSONArray("joined_muc");
        if (ar != null) {
            final int len = ar.length();
            final ArrayList<ChatUser> roomsData = new ArrayList<ChatUser>(len);
            for (int i = 0;i<len;++i) {
                // The try sits inside the loop, so an entry that cannot be read is skipped and the
                // remaining rooms are still added.
                try {
                    roomsData.add(new ChatUser(ar.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            lv.setAdapter(new RoomsAdapter(mInflater,roomsData));
        }
        iavatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clearing Picasso's cache entry for this URL first makes a changed avatar at the same
        // address load fresh instead of coming from the cache.
        Constants.getPicasso(getActivity()).invalidate(chat.getUserAvatarUrl());
        Constants.getPicasso(getActivity()).load(chat.getUserAvatarUrl()).transform(Constants.getTransformation()).placeholder(R.drawable.ic_drawer_single_user_chat).into(iavatar);
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> listLoader) {

    }

    public class RoomsAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        private ArrayList<ChatUser> roomsData;

        public RoomsAdapter(LayoutInflater mInflater,ArrayList<ChatUser> roomsData) {
            this.mInflater = mInflater;
            this.roomsData = roomsData;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return roomsData != null ? roomsData.size() : 0;
        }

        @Override
        public ChatUser getItem(int i) {
            return roomsData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ViewHolder {
            public TextView title;
            public TextView description;
            public TextView num_users;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.activity_add_contact_page_chat_listitem, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.textView1);
                holder.description = (TextView) view.findViewById(R.id.textView2);
                holder.num_users = (TextView) view.findViewById(R.id.textView3);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final ChatUser u = getItem(position);
            // Each row shows the room's real_name and online count. The description is always
            // hidden and the count always shown, so recycled rows look the same.
            holder.title.setText(u.real_name);
            holder.num_users.setText(String.valueOf(u.num_online));
            holder.num_users.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.GONE);
            return view;
        }
    }

}
