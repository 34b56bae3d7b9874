package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.fragments.NearbyUsersFragment;
import co.calvitro.fragments.SearchContactFragment;

import org.junit.Test;

/** Find people nearby or by search (users and rooms); the chosen one opens as a chat. */
public class AddContactTest extends ScreenSteps {

	@Test
	public void nearbyMemberOpensChat() throws Exception {
		String near = newName("near"), me = newName("seek");
		register(near, "pw1234");
		double lat = 61.49 + Math.random() / 100, lon = 23.76;
		get("http://chatservice.example/xmpp/v2/updatelatlong.php?username=" + near + "&password=pw1234&latitude=" + (lat + 0.01) + "&longitude=" + lon);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		register(me, "pw1234");
		loginAndStartService(me, "pw1234");
		waitFor("own location sent", () -> get("http://api.example/xmpp/nearby_members.php?username=" + me).contains(near));
		openChatScreen();
		AddContact add = openAddContact();
		ListView list = (ListView) page(add, NearbyUsersFragment.class).getView().findViewById(R.id.listView1);
		waitFor("neighbour listed", () -> position(list, near) >= 0);
		View row = list.getAdapter().getView(position(list, near), null, list);
		assertEquals("1 kms away", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
		list.performItemClick(null, list.getCount() - 1, 0); // the loading footer opens nothing
		list.performItemClick(row, position(list, near), 0);
		startChatFromProfile(add);
		shownChat(near + "@chatserver.example");
	}

	@Test
	public void searchFindsUsersAndRoomsWithDetailsAndOpensChat() throws Exception {
		String word = newName("fz"), other = word + "u", me = newName("seek");
		register(other, "pw1234");
		peerRoom(peer(other, "pw1234"), word + "r");
		register(me, "pw1234");
		loginAndStartService(me, "pw1234");
		openChatScreen();
		AddContact add = openAddContact();
		View search = page(add, SearchContactFragment.class).getView();
		((EditText) search.findViewById(R.id.editText1)).setText(word);
		search.findViewById(R.id.button1).performClick();
		ListView results = (ListView) search.findViewById(R.id.listView1);
		waitFor("user and room found", () -> position(results, other) >= 0 && position(results, word + "r") >= 0);

		results.performItemClick(null, position(results, word + "r"), 0);
		waitFor("room details", () -> add.getSupportFragmentManager().findFragmentByTag("chatroom") != null);
		DialogFragment details = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("chatroom");
		waitFor("one person in the room", () -> "1".equals(((TextView) details.getView().findViewById(R.id.textView3)).getText().toString()));
		details.dismiss();

		results.performItemClick(null, position(results, other), 0);
		startChatFromProfile(add);
		shownChat(other + "@chatserver.example");
	}

	/** In the profile dialog AddContact shows, taps "start chat" and hands the result to the chat screen. */
	private void startChatFromProfile(AddContact add) {
		waitFor("profile shown", () -> add.getSupportFragmentManager().findFragmentByTag("profile") != null);
		DialogFragment profile = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("profile");
		assertTrue(profile.getDialog().isShowing());
		profile.getView().findViewById(R.id.button1).performClick();
		returnFrom(add);
	}
}
