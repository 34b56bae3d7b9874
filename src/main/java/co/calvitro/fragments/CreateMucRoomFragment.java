/*
 * Collects a room name, a description and a public-listing flag, asks ChatClientService to create
 * a multi-user chat room, and reports the result to a RoomCreated listener. getFragment sets the
 * service and listener; the no-argument constructor leaves both null. onStart takes over the
 * positive button so that validation can run, and only valid input starts a RoomLoader. RoomLoader
 * locks the form behind a loading layout, waits on the service's Future in the background, then
 * dismisses the dialog and turns the returned JSON into a ChatUser for the listener.
 */
package co.calvitro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.calvitro.R;
import co.calvitro.objects.ChatUser;
import co.calvitro.services.ChatClientService;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class CreateMucRoomFragment extends DialogFragment {

	ChatClientService chatService;
	
	TextView tpublicRoomWarning;
	EditText eroomname,edescription;
	CheckBox clistPublicly;
	RoomCreated listener;
	RelativeLayout rloadingLayout;
	
	public CreateMucRoomFragment() {

	}
	
	/**
	 * Creates the fragment with the service and listener already set, which RoomLoader and the
	 * button handler need.
	 */
	public static CreateMucRoomFragment getFragment(ChatClientService service,RoomCreated listen) {
		CreateMucRoomFragment frag = new CreateMucRoomFragment();
		frag.chatService = service;
		frag.listener = listen;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Builds the form and hides the loading layout. The checkbox shows or hides the warning and
	 * the description field.
	 */
	private View getView(LayoutInflater inflater) {
		View v  = inflater.inflate(R.layout.dialog_create_chat_room,null);
		eroomname = (EditText) v.findViewById(R.id.editText1);
		edescription = (EditText) v.findViewById(R.id.description);
		tpublicRoomWarning = (TextView) v.findViewById(R.id.publicRoomWarning);
		clistPublicly = (CheckBox) v.findViewById(R.id.checkBox1);
		rloadingLayout = (RelativeLayout) v.findViewById(R.id.loadingLayout);
		rloadingLayout.setVisibility(View.GONE);
		clistPublicly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				setVisibility(isChecked);
			}
		});
		// Brings the warning and the description into line with the checkbox's current state,
		// which may not be the default.
		setVisibility(clistPublicly.isChecked());
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog)getDialog();
		if(d == null){
			Log.i("CalviTro", "dialog is null");
		}
		if(d!=null){
			// A View.OnClickListener on the button replaces AlertDialog's own click handling. The
			// builder's positive listener no longer runs, and the dialog stays open when
			// validation fails.
			Button  positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean error = false;
					if(isEmpty(eroomname)){
						eroomname.setError("Name of the room cannot be empty");
						error = true;
						Log.i("CalviTro", "roomname is not empty");
					}else{
						Log.i("CalviTro", "roomname is empty");
					}
					Log.i("CalviTro", "es:"+edescription.getText().toString());
					// A description is required only for public rooms. A name of "Books" with the
					// box unchecked and an empty description passes.
					if(clistPublicly.isChecked() && isEmpty(edescription)){
						edescription.setError("Please add something about the room");
						error = true;
					}
					if(!error && chatService == null){
						// recreated after a configuration change: the service and listener were not handed on again
						dismiss();
					}else if(!error){
						new RoomLoader().execute();
					}
				}
			});
		}
	}
	
	/**
	 * Returns true for a null field or for text that is blank after trimming; "   " trims to
	 * length 0.
	 */
	private boolean isEmpty(EditText e){
		if(e!=null && e.getText()!=null && e.getText().toString() !=null && e.getText().toString().trim().length()!=0){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle("Create a room")
		.setView(getView(getActivity().getLayoutInflater()))
		.setPositiveButton("Create Room", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new RoomLoader().execute();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
	}
	
	/*
	 * Just a sweet little method to set visibilty and play animations on the warnings
	 */
	private void setVisibility(boolean visible){
		// Maps the flag to VISIBLE or GONE. The Flash animation plays on every call, even when the
		// warning is hidden.
		int i = 0;
		if(visible){
			i = View.VISIBLE;
		}else{
			i = View.GONE;
		}
		tpublicRoomWarning.setVisibility(i);
		YoYo.with(Techniques.Flash).playOn(tpublicRoomWarning);
		edescription.setVisibility(i);
	}

	class RoomLoader extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			// Shows the spinner and disables the inputs, so the values read in doInBackground
			// can't change mid-request.
			rloadingLayout.setVisibility(View.VISIBLE);
			edescription.setEnabled(false);
			eroomname.setEnabled(false);
			clistPublicly.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The random 10-character lowercase string becomes the room's internal username,
			// separate from the display name typed by the user.
			String roomUsername = StringUtils.randomString(10).toLowerCase();
			Future<String> ft = chatService.createMUCRoom(roomUsername, eroomname.getText().toString(), edescription.getText().toString(), clistPublicly.isChecked());
			String s  = null;
			try {
				// Blocks the worker thread until the service finishes. On interruption or failure,
				// s stays null.
				s = ft.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
			return s;
		}
		@Override
		protected void onPostExecute(String data) {
			rloadingLayout.setVisibility(View.GONE);
			edescription.setEnabled(true);
			eroomname.setEnabled(true);
			clistPublicly.setEnabled(true);
			// getDialog() can be null by the time the task finishes, so it is checked before
			// dismissing.
			if(getDialog()!=null){
				getDialog().dismiss();
			}
			// Any exception while parsing the result or opening the chat is caught, and the
			// listener then gets null. Callers must handle a null user.
			try{
				ChatUser u = new ChatUser(new JSONObject(data));
				u.openChat();
				listener.onRoomCreated(u);
			}catch(Exception e){
				e.printStackTrace();
				listener.onRoomCreated(null);
			}
			
		}
		
	}
	
	/**
	 * Receives the created room as a ChatUser, or null when creation or parsing failed.
	 */
	public  interface RoomCreated{
		public void onRoomCreated(ChatUser user);
	}
}
