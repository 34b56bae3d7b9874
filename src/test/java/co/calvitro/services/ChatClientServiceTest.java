/*
 * Runs ChatClientService against a live XMPP server and a second client logged in as a friend. The
 * first test seeds ChatsDb with a message still marked as sending and an open room, plus a last
 * known location, then starts the service and checks that the message reaches the friend and is
 * marked sent, that the room is joined again, and that the location reaches the server. It then
 * fakes a WIFI connectivity change and passes the resulting intent to the service, which must go
 * offline and come back. The second test checks that a network still connecting does not count as
 * changed.
 */
package co.calvitro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.calvitro.AppTestBase;
import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The service logs in, shows presence, re-sends, re-joins, reports the location, reconnects. */
public class ChatClientServiceTest extends AppTestBase {

	@Test
	public void connectResendsPendingRejoinsRoomsSendsLocationAndReconnectsOnNetworkChange() throws Exception {
		// Fresh names keep runs apart on the shared server; the room name is turned into a room
		// JID, as stored in ChatsDb.
		String me = newName("svc"), friend = newName("svf"), room = Utils.fromRoomNameToJid(newName("room"));
		register(me, "pw1");
		register(friend, "pw2");
		String meJid = Utils.fromUsernameToJid(me), friendJid = Utils.fromUsernameToJid(friend);
		// left over from the last session: a message still sending and an open chat room
		ChatsDb db = ChatsDb.getInstance(app);
		ChatMessage pending = ChatMessage.createChatMessage(meJid, friendJid, "written offline");
		// A message stored in the sending state is what the service must pick up and send again on
		// connect.
		pending.setMessageStatusSending();
		db.addMessage(pending);
		ChatUser r = new ChatUser(new JSONObject().put("jid", room).put("username", "r"));
		// An open chat room left in the database is the room the service is expected to join
		// again.
		r.openChat();
		db.addUser(r);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.51);
		// Latitude 51.51 and longitude -0.13 are queried again later, so a distance of 0.0 proves
		// that these exact values were stored.
		here.setLongitude(-0.13); // near 0, as the stored longitude starts
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		// The friend's own connection receives the re-sent chat message and records every presence
		// sent from me's bare JID.
		XMPPTCPConnection peer = peer(friend, "pw2");
		PacketCollector inbox = peer.createPacketCollector(MessageTypeFilter.CHAT);
		// The presence listener runs on Smack's thread while waitFor reads the list, so a
		// copy-on-write list lets both sides use it at once.
		List<Presence.Type> seen = new CopyOnWriteArrayList<>();
		peer.addAsyncStanzaListener(p -> seen.add(((Presence) p).getType()), new AndFilter(StanzaTypeFilter.PRESENCE, FromMatchesFilter.createBare(meJid)));
		loginAndStartService(me, "pw1");

		// Waits up to 20000 ms for the first chat message, which must be the one written offline.
		Message got = (Message) inbox.nextResult(20000);
		assertEquals("written offline", got.getBody());
		// The status moves from sending to SENT only after the send is confirmed, so this is
		// polled.
		waitFor("pending message acked", () -> db.getMessages(friendJid, 0).get(0).message_status == ChatMessage.MessageStatus.SENT);
		// The server's room member list shows me under my username once the join has happened.
		waitFor("room re-joined", () -> get("http://chat.example/xmpp/muc_get_room_users.php?jid=" + enc(room)).contains("\"nick\":\"" + me + "\""));
		waitFor("location on the server", () -> get("http://chat.example/xmpp/v3/profile.php?username=" + me + "&latitude=51.51&longitude=-0.13").contains("\"distance_in_km\":0.0"));
		Roster.getInstanceFor(peer).createEntry(meJid, me, null); // the app accepts all subscriptions
		// Presence becomes visible to the friend only after the roster entry exists.
		waitFor("presence seen by the friend", () -> Roster.getInstanceFor(peer).getPresence(meJid).isAvailable());

		// Clearing the list leaves only the presences sent after the network change, so the check
		// below sees a fresh disconnect and reconnect.
		seen.clear();
		// Robolectric's network has no type name, a device's is "WIFI" or "MOBILE"
		ReflectionHelpers.setField(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "WIFI");
		// The broadcast should make the receiver start the service with the networkChanged flag
		// set.
		new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra("networkChanged", false));
		// Robolectric only records the start request, so the intent is passed to the running
		// service by hand.
		service.onStartCommand(start, 0, 2);
		// Requires an unavailable presence followed later by an available one, meaning the service
		// dropped the connection and then reconnected.
		waitFor("offline, then online again", () -> seen.indexOf(Presence.Type.unavailable) >= 0 && seen.lastIndexOf(Presence.Type.available) > seen.indexOf(Presence.Type.unavailable));
		waitFor("room re-joined after reconnect", () -> get("http://chat.example/xmpp/muc_get_room_users.php?jid=" + enc(room)).contains("\"nick\":\"" + me + "\""));

		// the screen turning on leaves a live connection alone
		service.onStartCommand(new Intent(app, ChatClientService.class).putExtra("screenOn", true), 0, 3);
		// A screenOn start while already connected must not drop the connection.
		assertTrue(service.isConnected());
	}

	@Test
	public void networkThatWasStillConnectingCountsAsChangedOnceConnected() {
		NetworkInfo wifi = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityReceiver receiver = new ConnectivityReceiver();
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTING);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// While the network is still connecting, no service start is requested.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The same receiver, seeing the network connected, now requests a start marked as a
		// network change.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("networkChanged", false));
	}
}
