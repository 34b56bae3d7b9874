/*
 * Checks the three ways a ChatUser is built: from a server JSON record, from a Bundle and from a
 * roster item. It also checks what each way keeps. The JSON test shows that a room is recognised
 * by a conference JID, not by the room keys. The Bundle test sends the data through a Parcel, as
 * it would travel between screens.
 */
package co.calvitro.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import co.calvitro.AppTestBase;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.json.JSONObject;
import org.junit.Test;

public class ChatUserTest extends AppTestBase {

	/** A user record fills the profile fields; a room record (by its conference JID) fills the room fields. */
	@Test
	public void fromJsonReadsUsersAndRoomsByTheirJid() throws Exception {
		// gender 0 shows as "f" in the age/sex string. The username becomes a bare JID on the chat
		// server's domain.
		ChatUser u = new ChatUser(new JSONObject("{\"username\":\"bob\",\"realname\":\"Bob B\",\"gender\":0,\"age\":31,"
				+ "\"isonline\":true,\"lastactive\":1700000000,\"about\":\"hey\",\"muc_type\":7}"));
		assertEquals("bob@chatserver.example", u.bare_jid);
		assertEquals("Bob B", u.getDisplayName());
		assertEquals("31/f", u.getAgeSexString());
		assertTrue(u.isOnline);
		assertEquals(1700000000L, u.lastActive);
		assertFalse(u.isMUC());            // muc_type is a room key only
		assertFalse(u.hasDistanceString()); // absent distance

		ChatUser room = new ChatUser(new JSONObject("{\"username\":\"lounge\",\"jid\":\"lounge@conference.chatserver.example\","
				+ "\"realname\":\"The Lounge\",\"perms\":0,\"num_online\":4,\"gender\":0}"));
		assertEquals("lounge@conference.chatserver.example", room.bare_jid);
		assertEquals(4, room.num_online);
		assertEquals("The Lounge", room.getDisplayName());
		assertEquals(0, room.muc_type); // perms read when muc_type is absent
		assertTrue(room.isMUC());
		assertTrue(new ChatUser("lounge@conference.chatserver.example").isMUC());
		// A room record with only a JID may post text but not photos.
		ChatUser textOnly = new ChatUser(new JSONObject("{\"jid\":\"quiet@conference.chatserver.example\"}"));
		assertTrue(textOnly.isMUC());
		assertTrue(textOnly.can_post());
		assertFalse(textOnly.can_post_photos());
		// A muc_type of 9 with perms 1 takes away posting.
		assertFalse(new ChatUser(new JSONObject("{\"jid\":\"ro@conference.chatserver.example\",\"muc_type\":9,\"perms\":1}")).can_post());
	}

	/** toBundle and ChatUser(Bundle), as a chat page is rebuilt from its arguments, keep what the page needs. */
	@Test
	public void bundleRoundTripKeepsRoomModeratorAndGroup() {
		ChatUser room = new ChatUser("lounge@conference.chatserver.example");
		room.real_name = "The Lounge";
		room.setMucRole(ChatUser.MultiUserChatType._can_post_text_only);
		room.setUserGroup(ChatUser.UserGroups.MUTED);
		room.setModerator(true);
		room.openChat();

		Bundle b = room.toBundle();
		// Writing to a Parcel and rewinding to position 0 before readBundle forces a real marshal
		// and unmarshal, not a shared in-memory Bundle.
		Parcel p = Parcel.obtain();
		b.writeToParcel(p, 0);
		p.setDataPosition(0);
		ChatUser back = new ChatUser(p.readBundle(getClass().getClassLoader()));
		p.recycle();

		assertEquals(room, back);
		assertEquals(room.bare_jid, back.bare_jid);
		assertEquals("The Lounge", back.getDisplayName());
		assertTrue(back.isMUC());
		assertTrue(back.canModerateChat());
		assertTrue(back.isUserMuted());
		assertTrue(back.isOpen());
		assertFalse(back.can_post_photos());

		// For a plain user rebuilt from a Bundle, the display name falls back to the JID's local
		// part.
		ChatUser plain = new ChatUser(new ChatUser("bob@chatserver.example").toBundle());
		assertFalse(plain.canModerateChat());
		assertFalse(plain.isMUC());
		assertEquals("bob", plain.getDisplayName());
	}

	/** A roster entry's JID is the user, its nickname the name shown. */
	@Test
	public void fromRosterItemTakesJidAndNickname() {
		RosterPacket.Item item = new RosterPacket.Item("bob@chatserver.example", "Bobby");
		// Being in the roster group "muted" is what makes the user muted.
		item.addGroupName("muted");
		ChatUser u = new ChatUser(item);
		assertEquals("bob@chatserver.example", u.bare_jid);
		assertEquals("bob", u.username);
		assertEquals("Bobby", u.getDisplayName());
		assertTrue(u.isUserMuted());
		assertFalse(u.isMUC());
	}
}
