/*
 * Checks the static helpers in Utils. These are mime type lookup and image detection from file
 * names, JID building and parsing for users and rooms, the username rule, the short age format,
 * and resolving a content URI to a file path. Only the last one needs a Robolectric content
 * provider; the others work on plain strings.
 */
package co.calvitro.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import co.calvitro.AppTestBase;

import com.melsalix.encodelib.HIPEncoder;

import org.jxmpp.util.XmppStringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UtilsTest extends AppTestBase {

	/** Mime types by extension, case-insensitive; images also when the file name is HIP-encoded. */
	@Test
	public void mimeTypesAndImageCheck() {
		// The extension is taken after the last dot and matched regardless of case, so directories
		// and extra dots don't matter; an empty extension yields the bare "application/" prefix.
		assertEquals("image/*", Utils.getMimeType("/sdcard/DCIM/IMG.JPG"));
		assertEquals("audio/m4a", Utils.getMimeType("voice.note.m4a"));
		assertEquals("video/3gp", Utils.getMimeType("clip.3gp"));
		assertEquals("text/css", Utils.getMimeType("a.css"));
		assertEquals("text/javascript", Utils.getMimeType("a.js"));
		assertEquals("application/pdf", Utils.getMimeType("doc.pdf"));
		assertEquals("application/", Utils.getMimeType("trailing."));
		// An encoded name counts as an image when the name before encoding ended in .png, but not
		// when it ended in .mp3.
		assertTrue(Utils.checkIsImage("/storage/chat/" + HIPEncoder.encodeName("beach day.png")));
		assertTrue(Utils.checkIsImage("/storage/chat/plain.jpeg"));
		assertFalse(Utils.checkIsImage("/storage/chat/" + HIPEncoder.encodeName("song.mp3")));
	}

	/** Users and rooms get JIDs on the app's domains; room names are escaped and still recognised as rooms. */
	@Test
	public void jidHelpers() {
		assertEquals("bob@chatserver.example", Utils.fromUsernameToJid("bob"));
		assertFalse(Utils.isFromMuc(Utils.fromUsernameToJid("bob")));

		// Spaces, '&' and '@' in the room name are escaped with XEP-0106 localpart escaping, and
		// unescaping the localpart gives the name back.
		String room = Utils.fromRoomNameToJid("Rock & Roll @ night");
		assertEquals("Rock\\20\\26\\20Roll\\20\\40\\20night@conference.chatserver.example", room);
		assertTrue(Utils.isBareJid(room));
		assertTrue(Utils.isFromMuc(room));
		assertTrue(Utils.isFromMuc(room + "/alice"));
		assertEquals("Rock & Roll @ night", XmppStringUtils.unescapeLocalpart(XmppStringUtils.parseLocalpart(room)));
		// getJidFromString drops the resource and keeps the bare room JID.
		assertEquals(room, Utils.getJidFromString(room + "/alice"));
		// Room detection needs the conference domain at the very end; a domain with more labels
		// after it is not a room.
		assertFalse(Utils.isFromMuc("lounge@conference.chatserver.example.evil"));
		// A second '@' means the string is not a bare JID.
		assertFalse(Utils.isBareJid("a@b@c"));
	}

	/** The username rule: 3-15 of lowercase letters, digits, '_' and '-'. */
	@Test
	public void usernameRule() {
		// Length edges: three and fifteen characters pass, while two and sixteen fail below.
		for (String ok : new String[] { "abc", "a_b-9", "abcdefghijklmno" })
			assertTrue(ok, Utils.UsernameValidator.isValidUsername(ok));
		// Uppercase, a space, punctuation, the empty string and an embedded newline all fail; the
		// newline case checks that the whole string must match.
		for (String bad : new String[] { "ab", "abcdefghijklmnop", "Abc", "a b", "abc!", "", "ab\nc" })
			assertFalse(bad, Utils.UsernameValidator.isValidUsername(bad));
	}

	/** Ages are shown in the largest unit under its limit, truncated; 0 is no time. */
	@Test
	public void timeShortener() {
		// Ages relative to now: 3,599,000 ms is 59 min 59 s and shows 59m; 3,630,000 ms is just
		// over an hour and shows 1h; 200,000,000 ms is about 2.3 days and shows 2d.
		long now = System.currentTimeMillis();
		assertEquals("", Utils.customTimeShortner(0));
		assertEquals("45s", Utils.customTimeShortner(now - 45000));
		assertEquals("59m", Utils.customTimeShortner(now - 3599000));
		assertEquals("1h", Utils.customTimeShortner(now - 3630000));
		assertEquals("23h", Utils.customTimeShortner(now - 86399000));
		assertEquals("2d", Utils.customTimeShortner(now - 200000000));
	}

	/** A content URI of media since deleted resolves to no path. */
	@Test
	public void contentUriWithoutRowsHasNoPath() {
		// Registers the empty provider under this authority, so querying the URI returns a cursor
		// with no rows.
		Robolectric.setupContentProvider(NoRows.class, "gone.example");
		assertNull(Utils.getFilePathFromIntentUri(app, Uri.parse("content://gone.example/images/7")));
	}

	/**
	 * The query returns an empty cursor with the requested columns; the other operations do
	 * nothing.
	 */
	public static class NoRows extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
