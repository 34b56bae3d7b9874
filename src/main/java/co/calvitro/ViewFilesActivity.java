/*
 * Shows the media messages of one chat as swipeable full-screen pages, and lets the user download
 * missing files and open, share, forward or delete the current one. The message list comes from
 * the chat database on a background task, or from retained data after a configuration change. The
 * pager adapter is attached only once both the list and the bound file-transfer service are
 * available, and whichever arrives second does the attaching. Download events from the service are
 * posted to the UI thread and routed by URL to the live page views the adapter keeps. Ids of
 * deleted messages are collected and handed back to the calling activity when it closes.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.calvitro.database.ChatsDb;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.BaseActivity;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.services.ChatClientService;
import co.calvitro.services.HttpFileTransferService;
import co.calvitro.ui.DrawableOverlayImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.melsalix.utils.loader.ImageLoader;
import com.smartanuj.imageutils.MediaFile;
import com.smartanuj.imageutils.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import pl.droidsonroids.gif.GifImageView;

public class ViewFilesActivity extends BaseActivity implements HttpFileTransferService.FileTransferListener {
    private ViewPager pager;
    /**
     * Shared list the adapter reads directly; deleting a page removes it from here before the
     * adapter is notified, so page count and contents always follow this list.
     */
    private ArrayList<ChatMessage> msgs;

    /**
     * Chat whose media messages are listed; it is also returned in the result so the caller knows
     * which chat the deletions belong to.
     */
    private String jid;
    /**
     * Message to open first; MsgsLoader only searches for it when it is -1 or higher.
     */
    private long databaseId;

    /**
     * Non-null only while bound. setupView dereferences it for every page, so pages must not be
     * built before binding, which is why the adapter is set on the pager only when this is
     * present.
     */
    HttpFileTransferService httpService;
    ChatClientService chatService;
    /**
     * Page to show when the adapter is attached; onPause stores the current page here so the
     * re-attachment after onResume returns to it.
     */
    int currentIndex;
    int startIndex;

    private ViewPagerAdapter adapter;
    private PrefManager prefs;

    /**
     * On connect, registers this activity as the transfer listener and attaches the adapter if
     * messages are already loaded. This covers the case where MsgsLoader finished before the bind
     * completed.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Utils.log("Tobin", "service bound");
            HttpFileTransferService.LocalBinder bind = (HttpFileTransferService.LocalBinder) binder;
            httpService = bind.getService();
            httpService.setListener(ViewFilesActivity.this);
            // Runs on every resume because binding happens in onResume; re-setting the adapter
            // rebuilds all pages at the position saved in onPause.
            if (adapter != null) {
                pager.setAdapter(adapter);
                pager.setCurrentItem(currentIndex);
                setTitleForPosition(currentIndex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Utils.log("Tobin", "service unbound");
            // Removing the listener stops the service from calling back into this activity once
            // the connection is gone.
            if (httpService != null) httpService.setListener(null);
            httpService = null;
        }
    };

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PrefManager.getInstance(this);

        // The launching intent must carry extras, since b is used without a check; a missing
        // databaseId reads as 0 through Bundle.getLong.
        Bundle b = this.getIntent().getExtras();
        jid = b.getString("jid");
        databaseId = b.getLong("databaseId");

        // The pager is built in code and set as the whole content view, so there is no layout file
        // for the activity itself.
        pager = new ViewPager(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the action bar title and subtitle in step with the page the user swiped
                // to.
                setTitleForPosition(position);
            }
        });

        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(pager);

        // After a rotation the retained list and page are reused, so the database is not queried
        // again. The adapter is created here but attached only in onServiceConnected, once the
        // service is bound again.
        RetainedData data = (RetainedData) getLastCustomNonConfigurationInstance();
        if (data != null) {
            msgs = data.msgs;
            currentIndex = data.currentIndex;
            adapter = new ViewPagerAdapter(LayoutInflater.from(this));
        } else new MsgsLoader().execute();
    }

    /**
     * Title is the caption or file name and the subtitle is the relative time and sender; it does
     * nothing until the adapter exists.
     */
    private void setTitleForPosition(int position) {
        if (adapter != null) {
            getSupportActionBar().setTitle(adapter.getPageTitle(position));
            getSupportActionBar().setSubtitle(adapter.getPageSubTitle(position));
        }
    }

    @Override
    public void onDownloadUpdate(final String url, final long totalBytes, final long downloadedBytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.updateView_DownloadUpdate(url, totalBytes, downloadedBytes);
            }
        });
    }

    @Override
    public void onDownloadComplete(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.updateView_DownloadComplete(url);
            }
        });
    }

    @Override
    public void onDownloadStopped(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.updateView_DownloadStopped(url);
            }
        });
    }

    @Override
    public void onDownloadError(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.updateView_DownloadError(url);
            }
        });
    }

    @Override
    public void onDownloadStarted(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.updateView_DownloadStarted(url);
            }
        });
    }

    /**
     * Uploads are not shown on this screen, so the callback is ignored.
     */
    @Override
    public void onUploaded(String url) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible page before unbinding; each unbind pairs with a bind in onResume, so
        // both services stay bound only while the activity is in the foreground.
        currentIndex = pager.getCurrentItem();
        unbindService(mConnection);
        unbindService(chatConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because binding happens here, onServiceConnected runs after every resume and re-attaches
        // the adapter.
        bindService(new Intent(this, HttpFileTransferService.class), mConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, ChatClientService.class), chatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_file_activitiy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // action bar home/up button
                onBackPressed();
                break;
            case R.id.menu_sendto:
                if (adapter != null) {
                    // Forwards the visible message; showListOfFriends needs chatService to be
                    // bound already.
                    ChatMessage msg = adapter.getMessageByPosition(pager.getCurrentItem());
                    if (msg != null) showListOfFriends(msg);
                }
                break;
            case R.id.menu_delete:
                // Removes the message from the shared list first so notifyDataSetChanged sees the
                // new count, then deletes the database row and records its id for the result. For
                // example, deleting page 1 of three leaves two pages, and since getItemPosition
                // returns POSITION_NONE every page is rebuilt. Removing the last message leaves
                // the screen.
                if (adapter != null) {
                    int index = pager.getCurrentItem();
                    ChatMessage msg = msgs.remove(index);
                    adapter.notifyDataSetChanged();
                    ChatsDb.getInstance(this).deleteMessage(msg);
                    deletedMsgsDatabaseId.add(msg.databaseId);

                    if (adapter.getCount() == 0) onBackPressed();
                }
                break;
            case R.id.menu_share:
                // Shares the downloaded file with its MIME type when it is on disk. Otherwise the
                // download URL is shared as plain text, and if there is no URL either the chooser
                // opens with an intent that has no type or data.
                if (adapter != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    File f = adapter.getFile(pager.getCurrentItem());
                    Utils.log("Tobin", "file:" + f);
                    if (f != null && f.exists()) {
                        Uri u = Uri.fromFile(f);
                        shareIntent.setType(adapter.getMimeType(pager.getCurrentItem()));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Sent via Swap");

                    } else {
                        String url = adapter.getFileDownloadUri(pager.getCurrentItem());
                        // if file doesn't exist and there is a download URI, send that in message as text
                        if (url != null) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            shareIntent.setType("text/plain");
                        }
                    }
                    startActivity(Intent.createChooser(shareIntent, "Send to ?"));
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the name and avatar views of one forward-dialog row so recycled rows skip
     * findViewById.
     */
    class DrawerListViewHolder {
        public TextView name;
        public ImageView avatar;
    }

    /**
     * Lists chat users for the forward dialog; a null list shows as empty.
     */
    private class InviteUsersAdapter extends BaseAdapter {

        private ArrayList<ChatUser> data;

        private LayoutInflater mInflater;

        public InviteUsersAdapter(LayoutInflater mInflater,
                                  ArrayList<ChatUser> data) {
            this.mInflater = mInflater;
            this.data = data;
        }

        @Override
        public int getCount() {
            return (data != null) ? data.size() : 0;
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
            DrawerListViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_chat_new_invite_muc_autocomplete, null);

                holder = new DrawerListViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.textView1);
                // set text color
                holder.name.setTextColor(Color.LTGRAY);
                holder.avatar = (ImageView) convertView.findViewById(R.id.imageView1);

                convertView.setTag(holder);
            } else {
                holder = (DrawerListViewHolder) convertView.getTag();
            }

            ChatUser chat = data.get(position);
            holder.name.setText(chat.getDisplayName());
            // Loads the avatar asynchronously through ImageLoader, with the single-user chat icon
            // as a placeholder.
            ImageLoader.getInstance(ViewFilesActivity.this).DisplayImage(chat.getUserAvatarUrl(), holder.avatar, R.drawable.ic_drawer_single_user_chat);

            return convertView;
        }

    }

    /**
     * Holds the chat service only between connect and disconnect; showListOfFriends reads it
     * without a null check.
     */
    ServiceConnection chatConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            chatService = ((ChatClientService.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            chatService = null;
        }
    };

    /**
     * Offers only friends whose can_post_photos() is true. Picking one builds a new stanza
     * addressed to that user's bare JID, as groupchat for a MUC and chat otherwise, copies the
     * body and file extension from the original, and sends it as an outgoing message marked as
     * sending.
     */
    private void showListOfFriends(final ChatMessage msg) {
        ArrayList<ChatUser> list = chatService.getFriendsList();
        final ArrayList<ChatUser> users = new ArrayList<ChatUser>(list.size());
        for (ChatUser u : list)
            if (u.can_post_photos()) users.add(u);

        new AlertDialog.Builder(this).setAdapter(new InviteUsersAdapter(LayoutInflater.from(this), users), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message newMessage = new Message();
                ChatUser u = users.get(which);
                if (u.isMUC()) newMessage.setType(Message.Type.groupchat);
                else newMessage.setType(Message.Type.chat);
                newMessage.setTo(u.bare_jid);
                Utils.log("Tobin", "to:" + u.bare_jid);

                Message oldMessage = msg.message;
                newMessage.setBody(oldMessage.getBody());
                newMessage.addExtension(msg.file_extension);
                // Gives the copy its own random five-character stanza id instead of reusing the
                // original's.
                newMessage.setStanzaId(StringUtils.randomString(5));
                ChatMessage newChatMessage = new ChatMessage(newMessage);
                newChatMessage.setMessageTypeOutgoing();
                newChatMessage.file_extension = msg.file_extension;

                newChatMessage.setMessageStatusSending();
                chatService.sendChatMessage(newChatMessage);
                showToast("Message sent to " + u.getDisplayName());
            }
        }).setTitle("Send " + msg.getFileName() + " to ?")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Database ids of messages deleted on this screen, in deletion order; onBackPressed turns them
     * into the activity result.
     */
    private ArrayList<Long> deletedMsgsDatabaseId = new ArrayList<Long>();

    @Override
    public void onBackPressed() {
        // if messages were deleted. Then send a message to the calling action to
        // update its interface to stop displaying deleted images.
        int deletedMsgsSize = deletedMsgsDatabaseId.size();
        if (deletedMsgsSize > 0) {
            // pass data to parent activity
            Intent intent = new Intent();
            long[] data = new long[deletedMsgsSize];
            for (int i = 0; i < deletedMsgsSize; i++) {
                data[i] = deletedMsgsDatabaseId.get(i);
            }

            intent.putExtra("deletedMessagesDatabaseId", data);
            intent.putExtra("jid", jid);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Carries the loaded list and the current page across a configuration change, so the database
     * is not queried again.
     */
    class RetainedData {
        public ArrayList<ChatMessage> msgs;
        public int currentIndex;

        public RetainedData(int index, ArrayList<ChatMessage> msgs) {
            this.msgs = msgs;
            currentIndex = index;
        }
    }

    @Override
    public RetainedData onRetainCustomNonConfigurationInstance() {
        // Captures the page visible at the moment of retention; onCreate reads it back as
        // currentIndex.
        return new RetainedData(pager.getCurrentItem(), msgs);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("startIndex", pager.getCurrentItem());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        startIndex = pager.getCurrentItem();
    }

    /**
     * Builds one page per entry in msgs and keeps the live page views by position, so download
     * events can find the pages that show a given URL.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * Holds only instantiated pages; destroyItem removes entries, so lookups for off-screen
         * positions give null, which is why the update methods check each view.
         */
        private SparseArray<View> views = new SparseArray<View>();
        private LayoutInflater mInflater;

        public ViewPagerAdapter(LayoutInflater mInflater) {
            this.mInflater = mInflater;
        }

        @Override
        public int getCount() {
            return (msgs != null) ? msgs.size() : 0;
        }

        public View getView(int index) {
            return views.get(index);
        }

        /**
         * Collects the stored view for every message whose download URL equals url, including null
         * for pages that are not instantiated. With URLs [a, b, a] and only pages 0 and 1 live,
         * getViews("a") returns [view0, null]. equals is called on each message's URL, so every
         * message needs a non-null download URL.
         */
        public ArrayList<View> getViews(String url) {
            int count = getCount();
            ArrayList<View> matchedViews = new ArrayList<View>(3);
            for (int i = 0; i < count; i++) {
                if (msgs.get(i).getFileDownloadUrl().equals(url)) {
                    matchedViews.add(views.get(i));
                }
            }
            return matchedViews;
        }

        public ChatMessage getMessageByPosition(int index) {
            // Gives null only before the list is loaded; an out-of-range index still throws.
            return (msgs != null) ? msgs.get(index) : null;
        }

        /**
         * Linear search that returns the first message with a matching URL, or null.
         */
        public ChatMessage getMessageForUrl(String url) {
            for (ChatMessage message : msgs) {
                if (message.getFileDownloadUrl().equals(url)) return message;
            }

            return null;
        }

        public File getFile(int index) {
            ChatMessage msg = msgs.get(index);
            return msg.getFile(prefs.getSaveLocation());
        }

        public String getMimeType(int index) {
            ChatMessage msg = msgs.get(index);
            MediaFile.MediaFileType fileType = msg.getFileType();
            // An unknown file type gives an empty MIME type rather than null.
            return (fileType != null) ? fileType.mimeType : "";
        }

        public String getFileDownloadUri(int index) {
            ChatMessage msg = msgs.get(index);
            return msg.getFileDownloadUrl();
        }

        public void setupView(View v, String url) {
            ChatMessage msg = getMessageForUrl(url);
            setupView(v, msg);
        }

        /**
         * Resets matching pages to the idle state, with a hidden bar and a "Download" button.
         */
        public void updateView_DownloadStopped(String url) {
            getMessageForUrl(url);
            ArrayList<View> views = getViews(url);
            for (View v : views) {
                if (v != null) {
                    Button download = (Button) v.findViewById(R.id.button1);
                    download.setText("Download");
                    ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
                    pBar.setVisibility(View.INVISIBLE);
                    pBar.setIndeterminate(true);
                }
            }
        }

        /**
         * Shows an indeterminate bar until the first progress update arrives, and turns the button
         * into a cancel control.
         */
        public void updateView_DownloadStarted(String url) {
            Log.i("Tobin", "download started" + url);
            getMessageForUrl(url);
            ArrayList<View> views = getViews(url);
            for (View v : views) {
                if (v != null) {
                    Button download = (Button) v.findViewById(R.id.button1);
                    download.setText("Cancel Download");
                    ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
                    pBar.setVisibility(View.VISIBLE);
                    pBar.setIndeterminate(true);
                }
            }
        }

        /**
         * Switches matching pages to a determinate bar scaled 0 to 100.
         */
        public void updateView_DownloadUpdate(String url, long totalBytes, long downloadedBytes) {
            getMessageForUrl(url);
            ArrayList<View> views = getViews(url);
            for (View v : views) {
                if (v != null) {
                    Button download = (Button) v.findViewById(R.id.button1);
                    download.setText("Cancel Download");
                    ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
                    pBar.setVisibility(View.VISIBLE);
                    pBar.setIndeterminate(false);
                    pBar.setMax(100);
                    pBar.setIndeterminate(false);
                    // Multiplies in long before dividing so large byte counts cannot overflow an
                    // int and the ratio is not truncated to 0 first. For example, 512 of 2048
                    // bytes gives 100*512/2048 = 25.
                    int percent = (int) ((100l * downloadedBytes) / totalBytes);
                    pBar.setProgress(percent);
                }
            }
        }

        public void updateView_DownloadComplete(String url) {
            Log.i("Tobin", "download completed" + url);
            getMessageForUrl(url);
            ArrayList<View> views = getViews(url);
            // Reads the message from the view tag that setupView sets, rather than from the URL
            // lookup.
            for (View v : views) if (v != null) after_download_complete(v, (ChatMessage) v.getTag());
        }

        public void updateView_DownloadError(String url) {
            Log.i("Tobin", "download error" + url);
            getMessageForUrl(url);
            ArrayList<View> views = getViews(url);
            for (View v : views) {
                if (v != null) {
                    Button download = (Button) v.findViewById(R.id.button1);
                    download.setText("Error! Retry Download");
                    ProgressBar pBar = (ProgressBar) v.findViewById(R.id.progressBar1);
                    pBar.setVisibility(View.INVISIBLE);
                    pBar.setIndeterminate(true);
                }
            }
        }

        /**
         * Fills the page's content frame with the given viewer and hides the loading placeholder
         * behind it.
         */
        private void add_to_frame(View parent, View v) {
            v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout frame = (FrameLayout) parent.findViewById(R.id.contentView);
            frame.addView(v);
            parent.findViewById(R.id.loadingView).setVisibility(View.GONE);
        }

        /**
         * Picks a viewer for a file already on disk: animated GIF, zoomable subsampled image, or
         * video thumbnail with a play overlay that opens VideoPlayer on the file path. Any other
         * type, or a null type, keeps the page as is and relabels the button "Open File".
         */
        private void after_download_complete(View view, final ChatMessage msg) {
            MediaFile.MediaFileType type = msg.getFileType();
            // 32 is the GIF file type, shown animated
            if (type != null && 32 == type.fileType) {
                GifImageView gifView = new GifImageView(ViewFilesActivity.this);
                add_to_frame(view, gifView);
                gifView.setImageURI(Uri.fromFile(msg.getFile(prefs.getSaveLocation())));
            } else if (type != null && MediaFile.isImageFileType(type.fileType)) {
                SubsamplingScaleImageView image = new SubsamplingScaleImageView(ViewFilesActivity.this);

                ImageSource is = ImageSource.uri(msg.getFile(prefs.getSaveLocation()).getAbsolutePath());
                image.setImage(is);
                add_to_frame(view, image);
            } else if (type != null && MediaFile.isVideoFileType(type.fileType)) {
                Bitmap thumb = ThumbnailUtil.createVideoThumbnail(msg.getFile(prefs.getSaveLocation()).getAbsolutePath(), 101);


                DrawableOverlayImageView vv = new DrawableOverlayImageView(ViewFilesActivity.this);
                vv.setOverlayDrawable(R.drawable.ic_overlay_video_blue_large);
                vv.setImageBitmap(thumb);
                vv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ViewFilesActivity.this, VideoPlayer.class);
                        i.putExtra("path", msg.getFile(prefs.getSaveLocation()).getAbsolutePath());
                        startActivity(i);
                    }
                });


                add_to_frame(view, vv);
            } else {
                Button download = (Button) view.findViewById(R.id.button1);
                download.setText("Open File");
                ProgressBar pBar = (ProgressBar) view.findViewById(R.id.progressBar1);
                pBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets caption, download state, button action, title and size for one page, and finally
         * tags the view with its message for later download events.
         */
        private void setupView(View view, final ChatMessage msg) {
            msg.getFileName();

            // setup caption

            TextView caption = (TextView) view.findViewById(R.id.caption);
            if (msg.getCaption() != null) caption.setText(msg.getCaption());
            else caption.setVisibility(View.GONE);

            // check whether file exists. If it doesn't, image files are downloaded right away,
            // other files wait for the download button
            final Button download = (Button) view.findViewById(R.id.button1);

            final File f = msg.getFile(prefs.getSaveLocation());
            final ProgressBar pBar = (ProgressBar) view.findViewById(R.id.progressBar1);

            // Three states for the file: already on disk shows the viewer at once, queued for
            // download shows progress, and missing is either fetched now for images or left
            // waiting for the button.
            if (f.exists()) {
                Log.i("Tobin", f.getAbsolutePath() + ": exists");
                after_download_complete(view, msg);
            } else {
                if (httpService.isInQueue(msg.getFileDownloadUrl())) {
                    download.setText("Cancel Download");
                    pBar.setVisibility(View.VISIBLE);
                } else if (msg.isImageFile()) {
                    download.setText("Download");
                    pBar.setVisibility(View.INVISIBLE);
                    httpService.downloadFile(msg);
                } else {
                    download.setText("Download");
                    pBar.setVisibility(View.INVISIBLE);
                }
            }

            // Checks the disk again on each click, since the file may have finished downloading
            // after setup. An existing file opens in a chooser; otherwise the click cancels a
            // queued download or starts a new one.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File f = msg.getFile(prefs.getSaveLocation());
                    msg.getFileName();
                    if (f.exists()) {
                        // send intent to open file
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        MediaFile.MediaFileType type = msg.getFileType();
                        if (type != null) i.setDataAndType(Uri.fromFile(f), msg.getFileType().mimeType);
                        else i.setDataAndType(Uri.fromFile(f), "");
                        startActivity(Intent.createChooser(i, "Open file"));
                    } else {
                        if (httpService.isInQueue(msg.getFileDownloadUrl()))
                            httpService.stopDownload(msg.getFileDownloadUrl());
                        else httpService.downloadFile(msg);
                    }
                }
            });

            TextView title = (TextView) view.findViewById(R.id.textView1);
            title.setText(getPageTitle(msg));

            TextView filesize = (TextView) view.findViewById(R.id.textView2);
            // Hides the size line when the message gives zero or a negative size.
            if (msg.getFilesize() > 0)
                filesize.setText(Formatter.formatFileSize(ViewFilesActivity.this, msg.getFilesize()));
            else filesize.setVisibility(View.GONE);

            view.setTag(msg);
        }

        private File getFile(ChatMessage msg) {
            return msg.getFile(prefs.getSaveLocation());
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ChatMessage msg = msgs.get(position);
            msg.getFileName();

            LayoutInflater inflater = mInflater;
            View view = inflater.inflate(R.layout.activity_viewfiles_page, collection, false);
            setupView(view, msg);
            // add view to adapter too. so that we can reuse this later on
            views.put(position, view);
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Dropping the stored view stops later download events from updating a page the pager
            // has removed.
            views.remove(position);
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public String getPageTitle(int position) {
            return getPageTitle(msgs.get(position));
        }

        private String getPageTitle(ChatMessage msg) {
            // Shows the caption when there is one and the file name otherwise.
            return (msg.getCaption() != null) ? msg.getCaption() : msg.getFileName();
        }

        public CharSequence getPageSubTitle(int position) {
            // Builds a relative time such as "2 hours ago", then " by " and the sender's name
            // resolved against the logged-in user's login.
            StringBuilder builder = new StringBuilder();
            builder.append(DateUtils.getRelativeTimeSpanString(ViewFilesActivity.this, msgs.get(position).date.getTime(), true))
                    .append(" by ")
                    .append(msgs.get(position).getFromUsername(prefs.getLogin().first));

            return builder.toString();
        }
    }

    /**
     * Loads every media message of the chat on a background thread and builds the adapter on the
     * UI thread.
     */
    private class MsgsLoader extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... voids) {
            return ChatsDb.getInstance(ViewFilesActivity.this).getAllMediaMessages(jid);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessage> msgs) {
            // A null result leaves the screen empty and no adapter is created.
            if (msgs != null) {
                ViewFilesActivity.this.msgs = msgs;
                for (int i = 0; i < ViewFilesActivity.this.msgs.size(); i++) {
                    // Finds the first message whose database id matches. For ids [4, 8, 15] and
                    // databaseId 8, currentIndex becomes 1; with no match it keeps its previous
                    // value, which is 0 on a fresh start.
                    if (databaseId > -1 && ViewFilesActivity.this.msgs.get(i).databaseId == databaseId) {
                        currentIndex = i;
                        break;
                    }
                }

                adapter = new ViewPagerAdapter(LayoutInflater.from(ViewFilesActivity.this));
                // Attaches only when the service is already bound; otherwise onServiceConnected
                // attaches it. Passing false jumps straight to the page without a scroll
                // animation.
                if (httpService != null) {
                    pager.setAdapter(adapter);
                    pager.setCurrentItem(currentIndex, false);
                    setTitleForPosition(currentIndex);
                }
            }
        }
    }
}
