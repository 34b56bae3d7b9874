/*
 * Shows one conversation, either one-to-one or multi-user, inside the hosting ChatActivity, and
 * hands every send, profile, block, delete and history request to that activity. A factory packs
 * the position, the user's bundle and the own JID into the arguments, and onCreate reads them
 * back. onCreateView builds the message list around a ChatAdapter, restores the saved draft and
 * wires the send button. That button sends text or, when the box is empty, opens a media picker
 * whose results return through onActivityResult and go out as files. Public onChatMessage methods
 * pass delivery, sent, failure, progress and history events into the adapter.
 */
package co.calvitro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.calvitro.ChatActivity;
import co.calvitro.R;
import co.calvitro.adapters.ChatAdapter;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Utils;
import co.calvitro.helpers.FilePathHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.ui.ListPopup;
import co.calvitro.ui.MLinearLayoutManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import org.json.JSONObject;

public class ChatViewFragment extends BaseChatFragment {
    /**
     * Puts the position, every key of user.toBundle() and selfJid into one arguments bundle so
     * onCreate can rebuild them after a recreate. It also sets the user field directly, so a
     * freshly built instance skips rebuilding the ChatUser from the bundle.
     */
    public static final ChatViewFragment getInstance(int position, ChatUser user, String selfJid) {
        ChatViewFragment fragment = new ChatViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putAll(user.toBundle());
        bundle.putString("selfJid", selfJid);
        fragment.setArguments(bundle);
        fragment.user = user;
        return fragment;
    }
    /**
     * Own JID, used as the sender of every outgoing text message built in the send handler.
     */
    String self_jid;
    int position;
    PrefManager prefs;
    /**
     * Preferences file "draft_msg", keyed by the peer JID; onCreateView reads the entry for this
     * conversation into the input box.
     */
    SharedPreferences draftPrefs;
    ChatUser user;
    private ImageButton send;
    private EditText edit;
    RecyclerView recList;
    ChatAdapter chatAdapter;

    /**
     * Target file of the latest camera capture. createImageFile or createVideoFile sets it before
     * the camera starts, and onActivityResult sends it when the result arrives.
     * onSaveInstanceState keeps its path so it survives the fragment being recreated while the
     * camera app is in front.
     */
    File tempCameraFile = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The video,
     * audio and any-type pickers all share PICK_FILE because their results are sent the same way.
     */
    public static final int PICK_IMAGE = 11;
    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int REQUEST_TAKE_VIDEO = 2;
    public static final int VIEW_FILES = 13;
    public static final int PICK_FILE = 15;

    /**
     * The cast needs the host to be a ChatActivity. getActivity returns null once the fragment is
     * detached, which is why several callers check the result before using it.
     */
    private ChatActivity getChatActivity() {
        return (ChatActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An image pick needs a URI in the result. FilePathHelper turns it into a filesystem path,
        // and a ConfirmSendFragment previews the file before anything is sent.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data.getData() != null) {
            Uri selected_uri = data.getData();
            String imageFilePath = FilePathHelper.getPath(getActivity(), data.getData());

            Utils.log("Corvin", "path:" + imageFilePath);
            // The resolved file is captured here, so the confirm dialog's button sends exactly the
            // file that was previewed. A null path means nothing is sent, as for files.
            if (imageFilePath != null) {
                final File to_send = new File(imageFilePath);
                ConfirmSendFragment fragment = new ConfirmSendFragment();
                fragment.setData(chatAdapter.getUser().getDisplayName(), imageFilePath, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFile(to_send);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "confirm");
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The camera wrote into tempCameraFile through EXTRA_OUTPUT, so the result intent's
            // data is not read here; any exception raised while sending is caught and ignored.
            try {
                sendFile(tempCameraFile);
            } catch (Exception e) {
            }

        } else if (requestCode == REQUEST_TAKE_VIDEO && resultCode == Activity.RESULT_OK) {
            // Same as the photo case: the video was recorded into tempCameraFile.
            try {
                sendFile(tempCameraFile);
            } catch (Exception e) {
            }
        } else if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK) {
            // Used for the video, audio and any-type pickers. The file is sent at once without a
            // confirm dialog, unlike images, and a path that cannot be resolved sends nothing.
            String filePath = FilePathHelper.getPath(getActivity(), data.getData());
            if (filePath != null) {
                final File to_send = new File(filePath);
                sendFile(to_send);
            }
        } else if (requestCode == VIEW_FILES && resultCode == Activity.RESULT_OK) {
            String username = data.getExtras().getString("jid");
            // The result carries database ids of messages deleted in the other screen; each one is
            // removed from the adapter so this list stays in step.
            long[] messages = data.getExtras().getLongArray("deletedMessagesDatabaseId");
            if (messages != null) {
                for (long l : messages) {
                    chatAdapter.deleteMessage(l);
                }
            }
        }
        // Called after the fragment's own handling, for every request code, whatever the result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Takes the destination JID and the group-chat flag from the adapter, so the file always goes
     * to the conversation this page shows.
     */
    private void sendFile(final File to_send) {
        getChatActivity().sendFile(to_send, chatAdapter.getToJid(), chatAdapter.isMUC());
    }
    View rootView;

    /**
     * Android recreates fragments through this no-argument constructor, so any state must travel
     * in the arguments bundle, not in constructor parameters.
     */
    public ChatViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        Bundle b = getArguments();
        position = b.getInt("position");
        // user is null when the system recreated the fragment instead of getInstance building it;
        // it is then rebuilt from the keys that toBundle wrote.
        if (user == null) user = new ChatUser(b);
        self_jid = b.getString("selfJid");
        prefs = PrefManager.getInstance(getActivity());
        draftPrefs = getActivity().getSharedPreferences("draft_msg", Context.MODE_PRIVATE);

        prefs = PrefManager.getInstance(getActivity());
        // Restores the camera target saved in onSaveInstanceState, so a capture result delivered
        // after a recreate still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString("tempCameraFile") != null)
            tempCameraFile = new File(savedInstanceState.getString("tempCameraFile"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the absolute path is stored; a null field means no capture is pending and nothing
        // is written.
        if (tempCameraFile != null)
            outState.putString("tempCameraFile", tempCameraFile.getAbsolutePath());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_chat_new_viewpager_pager, null);
        rootView.setBackgroundResource(R.drawable.xml_pattern_photography);
        edit = (EditText) rootView.findViewById(R.id.editText1);
        send = (ImageButton) rootView.findViewById(R.id.button1);
        recList = (RecyclerView) rootView.findViewById(R.id.recyclerView1);
        recList.setHasFixedSize(true);
        // The slide-in item animator is only installed on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recList.setItemAnimator(new SlideInUpAnimator());
        }
        MLinearLayoutManager llm = new MLinearLayoutManager(container.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end fills the list from the bottom, so the newest messages sit just
        // above the input box.
        llm.setStackFromEnd(true);
        recList.setLayoutManager(llm);
        // Adapter callbacks: private chat and profile requests go to the activity only when it is
        // still attached. A reply appends "@username " to whatever is already typed, for example
        // "hi" becomes "hi@alice ".
        chatAdapter = new ChatAdapter(getChatActivity(), user, new ChatAdapter.OnChatMessageClickListener() {
            @Override
            public void onStartPrivateChat(ChatMessage chatMessage) {
                ChatActivity act = getChatActivity();
                if (act != null) {
                    getChatActivity().startPrivateChatWithThisUser(chatMessage.getUsername());
                }
            }

            @Override
            public void onViewProfile(ChatMessage chatMessage) {
                ChatActivity act = getChatActivity();
                if (act != null) {
                    getChatActivity().viewProfile(chatMessage.getUsername());
                }
            }

            @Override
            public void onReply(ChatAdapter adapter, ChatMessage chatMessage) {
                edit.append("@" + chatMessage.getUsername() + " ");
            }
        });
        chatAdapter.setFragment(this);

        // Uses the activity's shared RecycledViewPool, so message row views can be reused across
        // every list that is given the same pool.
        recList.setRecycledViewPool(getChatActivity().mRecycledViewPool);
        recList.setAdapter(chatAdapter);

        // In a group chat where the user may not post, both the button and the box are disabled
        // and the hint explains why.
        if (user.isMUC() && !user.can_post()) {
            send.setEnabled(false);
            edit.setEnabled(false);
            edit.setHint("Not allowed to post here");
        }
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box shows the attach icon only when photo posting is allowed; otherwise
                // the send icon is shown. The click handler below makes the same test, so the icon
                // matches what a tap does.
                if (s.length() == 0 && user.can_post_photos())
                    send.setImageResource(R.drawable.ic_action_attach);
                else
                    send.setImageResource(R.drawable.ic_action_send);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });
        // Restores any draft stored under the peer JID, with an empty string when none exists. The
        // box is also tagged with that same JID.
        edit.setText(draftPrefs.getString(chatAdapter.getToJid(), ""));
        edit.setTag(chatAdapter.getToJid());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty text becomes a one-to-one or group message, chosen by the adapter's
                // isMUC flag. It is marked outgoing, passed to the activity and then cleared from
                // the box. An empty box opens the media popup anchored on the button, but only
                // when photo posting is allowed.
                if (edit.getText().length() > 0) {
                    String text = edit.getEditableText().toString();
                    ChatMessage chatMessage;
                    if (!chatAdapter.isMUC())
                        chatMessage = ChatMessage.createChatMessage(self_jid, chatAdapter.getToJid(), text);
                    else
                        chatMessage = ChatMessage.createGroupChatMessage(self_jid, chatAdapter.getToJid(), text);
                    chatMessage.setMessageTypeOutgoing();
                    getChatActivity().sendChatMessage(chatAdapter.getUser(), chatMessage);

                    edit.setText("");
                } else {
                    if (user.can_post_photos())
                        sendMediaPopupMenu(send);
                }
            }
        });

        // Requests history only when no load is running, the top has not been reached and fewer
        // than 10 items are shown. The loading flag is set before the request so a second call
        // cannot start another one, and onChatMessageLoaded clears it. The number of messages
        // already loaded is passed along with the JID.
        if (!chatAdapter.isOldMessagesLoading() && !chatAdapter.isEndOfTopDataReached() && chatAdapter.getItemCount() < 10) {
            chatAdapter.setOldMessagesLoading(true);
            getChatActivity().getOldMessages(chatAdapter.getToJid(), chatAdapter.getLoadedMessagesCount());
        }
        Log.i("Corvin", "u:" + user.isUserIncomingContact() + ":" + user.isMUC());
        if (user.isUserIncomingContact()) {
            // A ViewStub replaces itself when inflated, so findViewById returns null afterwards;
            // the check keeps the banner from being inflated twice.
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.incoming_contact_approval_stub);
            if (stub != null) {
                final View incoming_contact = stub.inflate();
                incoming_contact.setVisibility(View.VISIBLE);


                incoming_contact.findViewById(R.id.add_to_contacts).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user's group is set to 0 before the user is handed to the activity.
                        // The banner then slides out and is set to GONE when the animation ends,
                        // so it stops taking space.
                        user.setUserGroup(0);
                        getChatActivity().addToContactsButtonClicked(user);
                        YoYo.with(Techniques.SlideOutDown).duration(300).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                incoming_contact.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(incoming_contact);
                    }
                });
                incoming_contact.findViewById(R.id.block_contact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Block and delete both go through the activity's confirm flows, which
                        // receive this page's user.
                        getChatActivity().confirmBlockContact(user);
                    }
                });
                incoming_contact.findViewById(R.id.delete_contact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getChatActivity().confirmDeleteContact(user);
                    }
                });
            }
        }

        // The root view is tagged with the page position from the arguments and kept in the field,
        // which setProfile searches for its stub.
        rootView.setTag(position);
        this.rootView = rootView;
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts loader 0 with the user's username, the own login and the stored latitude and
     * longitude. initLoader reuses an existing loader with that id, and forceLoad makes it fetch
     * now. A non-null JSON result becomes a ChatUser shown in a card inflated from a stub, with
     * age, distance and interests; the card flips in, and its cross button flips it out and hides
     * it. Because the stub is gone after the first inflation, a later load shows no second card.
     */
    public void setProfile() {

        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

                ViewProfileLoader loader = new ViewProfileLoader(getActivity());
                loader.setUsername(user.username,
                        prefs.getLogin().first,
                        prefs.getLatitude().floatValue(), prefs.getLongitude().floatValue());
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                if (data != null) {
                    ChatUser x = new ChatUser(data);
                    ViewStub stub = (ViewStub) rootView.findViewById(R.id.viewstub);
                    if (stub != null) {
                        final View viewProfile = stub.inflate();

                        TextView asl = (TextView) viewProfile.findViewById(R.id.asl);
                        asl.setText(x.getAslString());

                        TextView dist = (TextView) viewProfile.findViewById(R.id.distance_in_km);
                        dist.setText(x.getDistanceString());

                        TextView interested = (TextView) viewProfile.findViewById(R.id.interestedIn);
                        interested.setText(x.getRelationShipInterestedString(getResources()));
                        Log.i("Corvin", "setting close button");
                        ImageView iv = (ImageView) viewProfile.findViewById(R.id.crossBtn);
                        if (iv == null)
                            Log.i("Corvin", "null iv");
                        else
                            Log.i("Corvin", "iv is not null");
                        iv.setEnabled(true);
                        iv.setClickable(true);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("Corvin", "Close button clicked");
                                YoYo.with(Techniques.FlipOutY).duration(300).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        viewProfile.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).playOn(viewProfile);
                            }
                        });
                        YoYo.with(Techniques.FlipInX).duration(300L).playOn(viewProfile);
                    }
                }

            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        }).forceLoad();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A group chat gets the member menu; any other chat, including one whose user is still
        // null, gets the single-user menu.
        if (user != null && user.isMUC())
            inflater.inflate(R.menu.menu_multi_user_chat_member, menu);
        else
            inflater.inflate(R.menu.menu_single_user_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A muted chat has the mute item retitled "Unmute chat"; otherwise the title from the menu
        // resource stays.
        if (user.isUserMuted()) {
            menu.findItem(R.id.mute_contact).setTitle("Unmute chat");
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items break out of the switch to reach the super call, and its result is what the
     * method returns. Items that need the activity return false without calling super when the
     * fragment is detached. For example, view_profile with no activity returns false at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getChatActivity().openDrawer();
                break;
            case R.id.view_profile:
                if (getChatActivity() != null) {
                    getChatActivity().viewProfile(chatAdapter.getUser().username);
                    break;
                }
                return status;
            case R.id.block_contact:
                if (getChatActivity() != null) {
                    getChatActivity().confirmBlockContact(chatAdapter.getUser());
                    break;
                }
                return status;
            case R.id.delete_contact:
                if (getChatActivity() != null) {
                    getChatActivity().confirmDeleteContact(chatAdapter.getUser());
                    break;
                }
                return status;
            case R.id.show_blocked_contacts:
                getChatActivity().listBlockedUsers();
                break;
            case R.id.invite_user:
                if (getChatActivity() != null) {
                    ChatUser muc = chatAdapter.getUser();
                    inviteUsersDialog(muc.username, muc.real_name);
                    break;
                }
                return status;
            case R.id.close_chat:
                closeChat(chatAdapter.getUser());
                break;
            case R.id.chat_members:
                if (getChatActivity() != null) {
                    final MucListUsers list = new MucListUsers();
                    // Lists the room's members by its bare JID in a dialog; tapping one opens that
                    // member's profile through the activity.
                    list.setData(chatAdapter.getUser().bare_jid, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ChatUser user = (ChatUser) parent.getAdapter().getItem(position);
                            getChatActivity().viewProfile(user.username);
                        }
                    });
                    list.show(getChatActivity().getSupportFragmentManager(), "dialog");
                    break;
                }
                return status;
            case R.id.mute_contact:
                if (getChatActivity() != null) {
                    ChatUser user = chatAdapter.getUser();
                    // Unmuting happens at once, while muting goes through a confirmation first.
                    if (user.isUserMuted())
                        getChatActivity().unmuteContact(user);
                    else
                        getChatActivity().confirmMuteContact(user);
                    break;
                }
                return status;
            case R.id.attach_files:
                // A null anchor is passed because a menu item has no button to anchor the popup
                // to.
                sendMediaPopupMenu(null);
                break;
            case R.id.clear_conversation:
                confirmDeleteAllMessages();
                break;
            default:
                break;
        }
        status = super.onOptionsItemSelected(item);
        return status;
    }

    private void inviteUsersDialog(String roomusername, String roomTitle) {
        getChatActivity().inviteUsersFragment(roomusername, roomTitle);
    }

    private void closeChat(ChatUser u) {
        getChatActivity().closeChat(u);
    }

    private void confirmDeleteAllMessages() {
        // Deleting affects both sides: the activity removes the stored messages for the bare JID,
        // and the adapter empties the visible list.
        final ChatAdapter adapter = chatAdapter;
        new AlertDialog.Builder(getActivity()).setMessage("Delete messages exchanged with " + chatAdapter.getUser().getDisplayName() + "?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getChatActivity().deleteAllMessages(user.getBare_jid());
                        adapter.deleteAllMessages();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The popup rows map by position to the switch below: 0 picks an image, 1 takes a photo, 2
     * records a video, and 3 to 5 pick video, audio or any file. Rows 3 to 5 all use PICK_FILE, so
     * they skip the confirm step. Adding a row or changing their order means updating the switch
     * cases to match.
     */
    public void sendMediaPopupMenu(View anchor) {
        ListPopup pop = new ListPopup(getActivity());
        pop.addItem(R.drawable.ic_action_gallery_dark, "Photo");
        pop.addItem(R.drawable.ic_action_camera_dark, "Take Photo");
        pop.addItem(R.drawable.ic_action_record_dark, "Take Video");
        pop.addItem(R.drawable.ic_action_video_dark, "Video");
        pop.addItem(R.drawable.ic_action_music_dark, "Music");
        pop.addItem(R.drawable.ic_action_attach_dark, "File");
        pop.setTitle("Send Files");
        pop.show(anchor, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startActivityForResult(Utils.getPickImageIntent(), PICK_IMAGE);
                        break;
                    case 1:
                        dispatchTakePictureIntent();
                        break;
                    case 2:
                        dispatchTakeVideoIntent();
                        break;
                    case 3:
                        startActivityForResult(Utils.getPickFileIntentByMimeType("video/*"), PICK_FILE);
                        break;
                    case 4:
                        startActivityForResult(Utils.getPickFileIntentByMimeType("audio/*"), PICK_FILE);
                        break;
                    case 5:
                        startActivityForResult(Utils.getPickFileIntentByMimeType("*/*"), PICK_FILE);
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Starts only if some app can handle image capture. The output file is created first, and
     * EXTRA_OUTPUT tells the camera to write into it. If the file cannot be created, the
     * IOException leaves photoFile null and no camera is launched.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    private File createImageFile() throws IOException {

        // The yyyyMMdd_HHmmss stamp gives 15 characters. createTempFile adds a unique part before
        // ".jpg", so two captures in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Files go to the save location from PrefManager.
        File storageDir = PrefManager.getInstance(getChatActivity()).getSaveLocation();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);


        // Recorded so onActivityResult can send the file and onSaveInstanceState can keep its
        // path.
        tempCameraFile = image;
        return image;
    }

    /**
     * Same scheme as createImageFile, with a "VID_" prefix and an ".mp4" suffix.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "VID_" + timeStamp + "_";
        File storageDir = PrefManager.getInstance(getChatActivity()).getSaveLocation();

        File image = File.createTempFile(imageFileName, ".mp4", storageDir);

        tempCameraFile = image;

        return image;
    }

    private void dispatchTakeVideoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takePictureIntent.resolveActivity(getChatActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createVideoFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                // In MediaStore, quality 1 requests high-quality video, while 0 requests low
                // quality.
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_VIDEO);
            }
        }
    }

    public String getTitle() {
        return user.getDisplayName();
    }

    /**
     * Returns the avatar URL as a String, which narrows the Object return type declared in
     * BaseChatFragment.
     */
    public String getAvatar() {
        return user.getUserAvatarUrl();
    }

    public String getPageSubtitle() {
        return chatAdapter.getPageSubtitle();
    }

    public String getBareJid() {
        return user.getBare_jid();
    }

    /**
     * A toolbar tap opens the peer's profile only in a one-to-one chat and only while the fragment
     * is attached.
     */
    public void onToolbarClicked() {
        if (getChatActivity() != null && !user.isMUC()) {
            getChatActivity().viewProfile(user.username);
        }
    }

    /**
     * Stores the total and progress counts on the message and has the adapter refresh that
     * message's row.
     */
    public void onChatMessageUploadProgress(ChatMessage message, long total, long progress) {
        message.setProgress(total, progress);
        chatAdapter.updateMessage(message);
    }

    /**
     * Passes the stanza id through to the adapter and returns whatever boolean the adapter
     * reports.
     */
    public boolean onChatMessageDelivered(String stanza_id) {
        return chatAdapter.onChatMessageDelivered(stanza_id);
    }

    public boolean onChatMessageSent(String stanza_id) {
        return chatAdapter.onChatMessageSent(stanza_id);
    }

    public void onChatMessageDeleted(ChatMessage chatMessage) {
        chatAdapter.deleteMessage(chatMessage);
    }

    public void onChatMessageAdded(ChatMessage chatMessage) {
        chatAdapter.addMessage(chatMessage);
    }

    /**
     * The loading flag is cleared first so onCreateView may request more history later. A null or
     * empty batch marks the top as reached, which stops further requests. Otherwise the batch is
     * added as past messages, and a one-to-one chat still under 3 items shows the profile card
     * through setProfile.
     */
    public void onChatMessageLoaded(ArrayList<ChatMessage> messages) {
        chatAdapter.setOldMessagesLoading(false);
        if (messages == null || messages.size() <= 0) {
            chatAdapter.setEndOfDataReached();
        } else {
            chatAdapter.addPastMessages(messages);
            if (!user.isMUC() && chatAdapter.getItemCount() < 3) {
                setProfile();
            }
        }
    }

    /**
     * Hands the failed message to the adapter.
     */
    public void onChatMessageFailed(ChatMessage chatMessage) {
        chatAdapter.onChatMessageFailed(chatMessage);
    }
}
