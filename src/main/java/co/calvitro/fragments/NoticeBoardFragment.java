/*
 * Shows a notice board of messages near the user, sent with the stored latitude, longitude and a
 * radius, and laid out as cards in a two-column staggered grid. Three AsyncTasks call the server:
 * one fetches, one posts the typed text and one deletes a message. Each parses the JSON array in
 * the reply into messages and appends them through the adapter. The field msgs is the shared
 * state: the adapter appends to it, the view holder reads cards from it, and getLastTimestmap
 * scans it so each request asks only for messages newer than those held. Fetching starts in
 * onStart and on swipe-to-refresh, a running fetch is cancelled in onStop, and tapping a card
 * opens a menu of actions chosen by who wrote the message.
 */
package co.calvitro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.calvitro.ChatActivity;
import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.objects.MaterialColorGroup;
import co.calvitro.objects.NoticeboardMessage;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeBoardFragment extends BaseChatFragment{

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The fetch task started most recently. Swipe-to-refresh starts a new one only when this one
     * is not running, and onStop cancels it if it is.
     */
    RecvNewMsgTask msgTask;
    /**
     * One adapter serves all three tasks, so their results all land in the same list.
     */
    RecyclerAdapter recAdapter;
    PrefManager prefs;
    /**
     * Every message shown, in the order the batches arrived. It stays null until the first
     * non-null batch is added, and getItemCount treats null as empty. It outlives the view, so
     * after a stop and start only newer messages are requested.
     */
    ArrayList<NoticeboardMessage> msgs;

    /**
     * Radius sent with every request. Nothing in this class changes it.
     */
    int radius = 10;
    EditText edit;
    ImageButton send;

    /**
     * Kept from onCreateView so the adapter can inflate item views later, outside that call.
     */
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle b){
        this.inflater = inflater;
        prefs = PrefManager.getInstance(getActivity());
        recAdapter = new RecyclerAdapter();
        View v = inflater.inflate(R.layout.fragment_noticeboard, group, false);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a fetch is already running, the swipe only shows the spinner, and that task's
                // onPostExecute clears it.
                if (msgTask == null || msgTask.getStatus() != AsyncTask.Status.RUNNING){
                    msgTask = new RecvNewMsgTask();
                    msgTask.execute();
                }
            }
        });

        RecyclerView rec = (RecyclerView) v.findViewById(R.id.rec1);
        // Two columns, filled top to bottom; cards of different heights stagger instead of being
        // padded to equal rows.
        rec.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        rec.setAdapter(recAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The slide-in animation is set only on API 11 and later; older devices keep the
            // RecyclerView default animator.
            rec.setItemAnimator(new SlideInUpAnimator());
        }

        edit = (EditText) v.findViewById(R.id.editText1);
        send = (ImageButton) v.findViewById(R.id.button1);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only while the field holds at least one character, so an empty
                // message can't be posted by tapping.
                if(s.length() == 0)
                    send.setEnabled(false);
                else
                    send.setEnabled(true);
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is made per click. Its onPreExecute runs at once on the UI thread and
                // disables the field and the button, so a second tap can't post the same text
                // again before the reply comes.
                new SendMsgTask().execute();
            }
        });

        ViewStub stub = (ViewStub) v.findViewById(R.id.noticeboard_help_stub);
        // The stub is inflated every time the view is created, so the help panel appears again on
        // each new view until it is dismissed.
        final View noticehelp = stub.inflate();
        noticehelp.findViewById(R.id.crossBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel flips out over 300 ms. Setting it to GONE at the end of the animation
                // makes it stop taking space in the layout.
                YoYo.with(Techniques.FlipOutY).duration(300).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        noticehelp.findViewById(R.id.noticboard_help_view).setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(noticehelp.findViewById(R.id.noticboard_help_view));
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start fetches. With msgs still holding earlier messages, only newer ones are asked
        // for.
        msgTask = new RecvNewMsgTask();
        msgTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) may interrupt the thread running the request, and a cancelled AsyncTask
        // does not deliver its result to onPostExecute.
        if(msgTask != null && msgTask.getStatus() == AsyncTask.Status.RUNNING )
            msgTask.cancel(true);
    }

    @Override
    public String getTitle() {
        return "Noticeboard";
    }

    @Override
    public Integer getAvatar() {
        return R.drawable.ic_action_noticeboard;
    }
    @Override
    public String getPageSubtitle(){
        return "";
    }

    @Override
    public void onToolbarClicked() {

    }

    @Override
    public String getBareJid() {
        return null;
    }

    final Integer[] allItems = {R.string.reply, R.string.copy_message, R.string.delete_message};

    /**
     * Each resource id in items becomes a label in the same order, and the tapped index is mapped
     * back through items. The action therefore depends on the ids passed, not on their position.
     * Example: with (copy_message, delete_message), tapping index 1 gives items[1] =
     * delete_message and starts a DeleteMsgTask.
     */
    private void showContextMenu(final NoticeboardMessage m, Context context, final Integer... items){
        CharSequence[] options = new CharSequence[items.length];
        for(int i = 0; i < items.length; i++){
            options[i] = getString(items[i]);
        }
        new AlertDialog.Builder(context).setTitle("Message Options").setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (items[i]){
                    case R.string.copy_message:
                        Utils.copyText(getActivity(), m.getMsg());
                        break;
                    case R.string.delete_message:
                        new DeleteMsgTask(m).execute();
                        break;
                    case R.string.reply:
                        ((ChatActivity) getActivity()).startPrivateChatWithThisUser(m.getUsername());
                        break;
                    case R.string.view_profile:
                        ((ChatActivity) getActivity()).viewProfile(m.getUsername());
                        break;
                }
            }
        }).create().show();
    }

    /**
     * Posts the typed text as a form. The reply is parsed as an array of messages and appended,
     * and the field is cleared only when that succeeds.
     */
    class SendMsgTask extends AsyncTask<Void, Void, ArrayList<NoticeboardMessage>>{

        @Override
        protected ArrayList<NoticeboardMessage> doInBackground(Void... voids) {
            try{
                // The first element of the login pair is the sender name. It is the same value
                // compared with each card's author to decide which menu a tap shows.
                RequestBody req = new FormEncodingBuilder()
                        .add("lat",String.valueOf(prefs.getLatitude()))
                        .add("lon", String.valueOf(prefs.getLongitude()))
                        .add("radius", String.valueOf(radius))
                        .add("msg", edit.getText().toString())
                        .add("from", prefs.getLogin().first)
                        .add("last_timestamp", String.valueOf(getLastTimestmap()))
                        .build();
                String str = Constants.getClient(getActivity()).newCall(new Request.Builder().url("http://x1.board.example:3000/add").post(req).build()).execute().body().string();
                Utils.log("Noticeboard", "RETURN:" + str);
                return JSONToArray(str);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            edit.setEnabled(false);
            send.setEnabled(false);
        }

        @Override
        protected void onPostExecute(ArrayList<NoticeboardMessage> res) {
            edit.setEnabled(true);
            send.setEnabled(true);
            // On null the typed text stays in the field so it can be sent again. No message is
            // shown to the user here.
            if(res != null){
                edit.setText("");
                recAdapter.add(res);
            }
        }

    }

    /**
     * Asks the server to delete one message by id. The same request carries the last timestamp and
     * the location, so the reply also brings any newer messages.
     */
    class DeleteMsgTask extends AsyncTask<Void, Void, ArrayList<NoticeboardMessage>>{


        NoticeboardMessage message;
        public DeleteMsgTask(NoticeboardMessage m){
            message = m;
        }

        @Override
        protected ArrayList<NoticeboardMessage> doInBackground(Void... voids) {
            StringBuilder builder = new StringBuilder();
            builder.append("http://x1.board.example:3000/del");
            // The query string is built by hand from the same values the other tasks send: the
            // last timestamp (0 when nothing is held), the id, the radius and the location.
            builder.append("?last="); builder.append(getLastTimestmap());
            builder.append("&_id=");
            builder.append(message.getId());
            builder.append("&radius="); builder.append(radius);
            builder.append("&lat="); builder.append(prefs.getLatitude());
            builder.append("&lon="); builder.append(prefs.getLongitude());
            try {
                String ret = Constants.getClient(getActivity()).newCall(new Request.Builder().url(builder.toString()).build()).execute().body().string();
                System.out.print(ret);
                return JSONToArray(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(ArrayList<NoticeboardMessage> msgs) {
            swipeRefreshLayout.setRefreshing(false);
            if(msgs != null){
                // The local copy is removed by id before the new batch is appended. Append
                // positions start from the size left after the removal.
                recAdapter.removeItem(message);
                recAdapter.add(msgs);

            } else if(getActivity() != null){
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches messages newer than those held, or every message when none are held.
     */
    class RecvNewMsgTask extends AsyncTask<Void, Void, ArrayList<NoticeboardMessage>>{

        @Override
        protected ArrayList<NoticeboardMessage> doInBackground(Void... voids) {
            StringBuilder builder = new StringBuilder();
            builder.append("http://x1.board.example:3000/get");
            builder.append("?last=");
            // Both branches give the same value, because getLastTimestmap also returns 0 for a
            // null or empty list. With held timestamps 5 and 12, the request asks for last=12.
            if(msgs != null && msgs.size() > 0){
                builder.append(getLastTimestmap());
            } else {
                builder.append("0");
            }
            builder.append("&radius="); builder.append(radius);
            builder.append("&lat="); builder.append(prefs.getLatitude());
            builder.append("&lon="); builder.append(prefs.getLongitude());
            Log.i("Noticeboard", builder.toString());
            try {
                // maxStale lets OkHttp answer from a cached response up to two days past its
                // expiry instead of failing outright.
                Request req = new Request.Builder().url(builder.toString()).cacheControl(new CacheControl.Builder().maxStale(2, TimeUnit.DAYS).build()).build();
                return JSONToArray(Constants.getClient(getActivity()).newCall(req).execute().body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(ArrayList<NoticeboardMessage> msgs) {
            // A task cancelled in onStop must not touch the spinner or the list.
            if(!isCancelled()){
                swipeRefreshLayout.setRefreshing(false);
                if(msgs != null){
                    recAdapter.add(msgs);
                } else if(getActivity() != null){
                    Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Scans every held message for the largest timestamp and returns 0 when msgs is null or empty.
     * Example: timestamps 5, 12 and 9 give 12.
     */
    private long getLastTimestmap(){
        long timestamp = 0;
        if(msgs != null){
            for(NoticeboardMessage m : msgs){
                if(m.getTimestamp() > timestamp) {
                    timestamp = m.getTimestamp();
                }
            }
        }
        return timestamp;
    }

    /**
     * Throws JSONException when the reply is not an array of objects; each task catches it and
     * returns null. The local msgs shadows the field, so the field is never replaced here.
     */
    private ArrayList<NoticeboardMessage> JSONToArray(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        int size = array.length();
        ArrayList<NoticeboardMessage> msgs = new ArrayList<>(size);
        for(int i = 0; i < size; i++){
            msgs.add(new NoticeboardMessage(array.getJSONObject(i)));
        }
        return msgs;
    }


    class RecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder>{

        /**
         * Appends a batch and reports the insert from the old size onward. Example: with 4 held
         * and 3 new, positions 4 to 6 are inserted. A null batch is ignored, and the list is
         * created on the first batch.
         */
        public void add(ArrayList<NoticeboardMessage> m){
            if (m != null) {
                if (msgs == null) {
                    msgs = new ArrayList<>(m.size());
                }
                int size = msgs.size();
                msgs.addAll(m);
                notifyItemRangeInserted(size, m.size());
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder(inflater.inflate(R.layout.fragment_noticeboard_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.onBindViewHolder(position);
        }

        @Override
        public int getItemCount() {
            return msgs != null ? msgs.size() : 0;
        }

        /**
         * Removes only the first message whose id matches, then stops. If no id matches, nothing
         * changes. It needs msgs to be non-null.
         */
        public void removeItem(NoticeboardMessage m) {
            int size = msgs.size();
            for(int position = 0; position < size; position++){
                if(msgs.get(position).getId().equals(m.getId())){
                    msgs.remove(position);
                    notifyItemRemoved(position);
                    break;
                }
            }
        }
    }

    class BaseViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView msg, time, username, distance;
        View v;
        public BaseViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            msg = (TextView) itemView.findViewById(R.id.msg);
            time = (TextView) itemView.findViewById(R.id.time);
            username = (TextView) itemView.findViewById(R.id.username);
            distance = (TextView) itemView.findViewById(R.id.distance_in_km);
            avatar = (ImageView) itemView.findViewById(R.id.user_avatar);
        }

        public void onBindViewHolder(int position){
            // Reads from the shared msgs, so the position must be valid for that list at bind
            // time.
            final NoticeboardMessage m = msgs.get(position);
            msg.setText(m.getMsg());
            username.setText(m.getUsername());
            // The colour is derived from the user name, so every card by the same user gets the
            // same colour.
            username.setTextColor(MaterialColorGroup.getGroup(m.getUsername()).actionbar);
            distance.setText(m.getDistanceInKm());
            time.setText(m.getFormattedTime());

            // The placeholder shows while the avatar loads, and also if the avatar never arrives.
            Constants.getPicasso(getActivity()).load(m.getAvatarUrl()).transform(Constants.getTransformation()).placeholder(R.drawable.ic_drawer_single_user_chat).into(avatar);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Own messages can be deleted; others can be replied to
                    if(m.getUsername().equals(prefs.getLogin().first)){
                        // The order of ids here is the order the options appear in the dialog.
                        showContextMenu(m, view.getContext(), R.string.copy_message, R.string.delete_message);
                    } else {
                        showContextMenu(m, view.getContext(), R.string.view_profile, R.string.reply, R.string.copy_message);
                    }
                }
            });

        }
    }
}
