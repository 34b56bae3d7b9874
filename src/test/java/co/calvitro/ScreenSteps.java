package co.calvitro;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.fragments.ChatViewFragment;
import co.calvitro.objects.ChatUser;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Steps the room and find-people tests share: the chat screen, its "find a friend" screen, a room's occupants. */
public abstract class ScreenSteps extends AppTestBase {

	protected ChatActivity chat;
	private ShadowActivity.IntentForResult addRequest;
	protected ActivityController<AddContact> addScreen;

	/** The chat screen of the logged-in user, its contacts loaded. */
	protected ChatActivity openChatScreen() {
		chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		waitFor("contacts loaded", () -> chat.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return chat;
	}

	/** Taps "find a friend" and opens the AddContact screen it asks for. */
	protected AddContact openAddContact() {
		chat.findViewById(R.id.find_a_friend).performClick();
		addRequest = shadowOf(chat).getNextStartedActivityForResult();
		addScreen = Robolectric.buildActivity(AddContact.class, addRequest.intent).setup();
		AddContact add = addScreen.get();
		waitFor("pages shown", () -> add.getSupportFragmentManager().getFragments().size() > 1);
		return add;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T page(AddContact add, Class<T> type) {
		for (Fragment f : add.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return (T) f;
		throw new AssertionError("no page " + type.getSimpleName());
	}

	/** Hands AddContact's result back to the chat screen, as the system does when it finishes. */
	protected void returnFrom(AddContact add) {
		waitFor("AddContact finished", add::isFinishing);
		shadowOf(chat).receiveResult(addRequest.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	/** The chat page shown on the chat screen, once it shows the given JID. */
	protected ChatViewFragment shownChat(String jid) {
		ChatViewFragment[] f = new ChatViewFragment[1];
		waitFor("chat page of " + jid, () -> {
			for (Fragment x : chat.getSupportFragmentManager().getFragments())
				if (x instanceof ChatViewFragment && x.getView() != null && ((ChatViewFragment) x).getBareJid().equals(jid)) f[0] = (ChatViewFragment) x;
			return f[0] != null;
		});
		return f[0];
	}

	/** The first view under root of the given type whose text (if a TextView) contains text (null: any). */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type, text);
			if (t != null) return t;
		}
		return null;
	}

	/** A room the peer makes and sits in, named roomName, the peer's user name as nick. */
	protected static MultiUserChat peerRoom(XMPPTCPConnection peer, String roomName) throws Exception {
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(roomName + "@conference.chatserver.example");
		muc.create(peer.getUser().split("@")[0]);
		muc.sendConfigurationForm(new Form(DataForm.Type.submit));
		return muc;
	}

	/** The position of the first ChatUser in the list with that user name, -1 if none. */
	protected static int position(ListView list, String username) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof ChatUser && username.equals(((ChatUser) list.getAdapter().getItem(i)).username)) return i;
		return -1;
	}

	/** The room's occupants' user names, as prosody knows them (asked through the web stand-in). */
	protected static String occupants(String roomJid) throws Exception {
		JSONArray data = new JSONObject(get("http://chat.example/xmpp/muc_get_room_users.php?jid=" + enc(roomJid))).optJSONArray("data");
		StringBuilder s = new StringBuilder();
		for (int i = 0; data != null && i < data.length(); i++) s.append(data.getJSONObject(i).optString("username")).append(' ');
		return s.toString();
	}
}
