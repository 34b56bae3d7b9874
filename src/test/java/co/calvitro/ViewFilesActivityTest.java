/*
 * Registers two users; the peer's XMPP connection sends file messages, two for uploaded files and
 * one for a URL on a local socket that streams slowly. The main test opens ViewFilesActivity on
 * the first stored media message and walks the pager through download, open, share, forward, video
 * playback, cancel and delete. page and button find a pager child by the ChatMessage in its tag,
 * so they see only pages the ViewPager has created. The second test drives HttpFileTransferService
 * directly and expects an error callback and no saved file for an unknown URL.
 */
package co.calvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import co.calvitro.database.ChatsDb;
import co.calvitro.database.PrefManager;
import co.calvitro.helpers.HttpHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.services.HttpFileTransferService;
import co.calvitro.ui.DrawableOverlayImageView;
import co.calvitro.xep.FileExtension;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A chat's files paged, downloaded with progress or cancelled, opened, shared, forwarded and deleted. */
public class ViewFilesActivityTest extends AppTestBase {

	/**
	 * Assigned once the activity is shown; page() reads it, so lookups work only after that.
	 */
	private ViewPager pager;

	/**
	 * Only attached children are searched, so this is null until the pager builds that page, which
	 * is why callers poll with waitFor.
	 */
	private View page(String name) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v.getTag() instanceof ChatMessage && name.equals(((ChatMessage) v.getTag()).getFileName())) return v;
		}
		return null;
	}

	private Button button(String name) {
		return (Button) page(name).findViewById(R.id.button1);
	}

	/**
	 * The body holds the URL and a FileExtension holds name, URL and size; the receiving client
	 * stores such a message as media.
	 */
	private static void sendFile(XMPPTCPConnection peer, String to, String name, String url, long size) throws Exception {
		Message m = new Message(to, Message.Type.chat);
		FileExtension ext = new FileExtension();
		ext.setName(name);
		ext.setUrl(url);
		ext.setSize(size);
		m.setBody(url);
		m.addExtension(ext);
		peer.sendStanza(m);
	}

	@Test
	public void filesOfAChatPagedDownloadedOpenedSharedForwardedDeletedAndCancelled() throws Exception {
		String me = newName("vf"), other = newName("vfo"), meJid = me + "@chatserver.example", otherJid = other + "@chatserver.example";
		register(me, "pw");
		register(other, "pw");
		XMPPTCPConnection peer = peer(other, "pw");
		// A copy-on-write list, because the listener adds from Smack's thread while the test
		// thread reads.
		List<Message> got = new CopyOnWriteArrayList<>();
		peer.addAsyncStanzaListener(s -> got.add((Message) s), new StanzaTypeFilter(Message.class));
		loginAndStartService(me, "pw");
		// The service instance is registered as the binder for its bind intent, so the activity
		// binds to this same object, whose queue is checked later.
		HttpFileTransferService http = Robolectric.buildService(HttpFileTransferService.class).create().get();
		Intent bind = new Intent(app, HttpFileTransferService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), http.onBind(bind));

		// Random contents make the byte-for-byte comparisons after download meaningful.
		byte[] notes = new byte[300000], clip = new byte[5000];
		new Random().nextBytes(notes);
		new Random().nextBytes(clip);
		String[] names = { "notes.txt", "clip.mp4" };
		byte[][] data = { notes, clip };
		for (int i = 0; i < 2; i++) {
			File f = new File(app.getCacheDir(), names[i]);
			Files.write(f.toPath(), data[i]);
			// HttpHelper.sendFile uploads the file and returns its URL, which is then announced
			// together with the file's length.
			sendFile(peer, meJid, names[i], HttpHelper.getInstance(app).sendFile(otherJid, meJid, f, null), f.length());
			// n is a final copy of the count for the lambda: 1 after the first file, 2 after the
			// second.
			int n = i + 1;
			waitFor("file message stored", () -> ChatsDb.getInstance(app).getAllMediaMessages(otherJid).size() == n);
		}
		// Port 0 lets the system pick a free port, read back for the URL.
		ServerSocket slow = new ServerSocket(0);
		new Thread(() -> {
			try (Socket c = slow.accept()) {
				OutputStream out = c.getOutputStream();
				// Content-Length announces 1000000 bytes, then 100 chunks of 10000 arrive 100 ms
				// apart, about ten seconds, so the download is still running when it is cancelled.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes("UTF-8"));
				for (int i = 0; i < 100; i++, Thread.sleep(100)) out.write(new byte[10000]);
			} catch (Exception e) { }
		}).start();
		String slowUrl = "http://localhost:" + slow.getLocalPort() + "/slow.mp3";
		sendFile(peer, meJid, "slow.mp3", slowUrl, 1000000);
		waitFor("file message stored", () -> ChatsDb.getInstance(app).getAllMediaMessages(otherJid).size() == 3);
		// Index 0 is notes.txt, the page the activity opens on.
		ChatMessage first = ChatsDb.getInstance(app).getAllMediaMessages(otherJid).get(0);

		// jid picks the chat whose files are paged, and databaseId picks the starting page.
		Intent start = new Intent(app, ViewFilesActivity.class).putExtra("jid", otherJid).putExtra("databaseId", first.databaseId);
		ViewFilesActivity activity = Robolectric.buildActivity(ViewFilesActivity.class, start).setup().get();
		pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("pages shown", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && page("notes.txt") != null);
		assertEquals("notes.txt", activity.getSupportActionBar().getTitle());

		// download with progress, then open and share the file on disk
		assertEquals("Download", button("notes.txt").getText().toString());
		button("notes.txt").performClick();
		// The label turns from "Download" to "Open File" when finished, with the progress bar at
		// 100.
		waitFor("downloaded", () -> "Open File".equals(button("notes.txt").getText().toString()));
		assertEquals(100, ((ProgressBar) page("notes.txt").findViewById(R.id.progressBar1)).getProgress());
		File saved = first.getFile(PrefManager.getInstance(app).getSaveLocation());
		assertArrayEquals(notes, Files.readAllBytes(saved.toPath()));
		button("notes.txt").performClick();
		// The view intent is wrapped in EXTRA_INTENT; its data is the saved file and its type
		// follows from the .txt name.
		Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("text/plain", open.getType());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// send to a friend: the peer gets the same file again, not uploaded anew
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sendto));
		AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists ChatUser rows; the peer's row is found by bare JID.
		int index = -1;
		for (int i = 0; i < friends.getListView().getAdapter().getCount(); i++)
			if (otherJid.equals(((ChatUser) friends.getListView().getAdapter().getItem(i)).bare_jid)) index = i;
		shadowOf(friends).clickOnItem(index);
		waitFor("forward received", () -> got.stream().anyMatch(m -> m.getExtension("file", "swap:xmpp:file") != null));
		// The forwarded extension carries the original download URL, so the file is not uploaded
		// again.
		assertEquals(first.getFileDownloadUrl(), ((FileExtension) got.get(got.size() - 1).getExtension("file", "swap:xmpp:file")).getUrl());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Message sent to"));

		// a video opens the player
		pager.setCurrentItem(1, false);
		waitFor("video page", () -> page("clip.mp4") != null);
		button("clip.mp4").performClick();
		// Once downloaded, the content view holds a DrawableOverlayImageView, and tapping it
		// starts VideoPlayer with the saved path.
		waitFor("video downloaded", () -> ((FrameLayout) page("clip.mp4").findViewById(R.id.contentView)).getChildAt(0) instanceof DrawableOverlayImageView);
		((FrameLayout) page("clip.mp4").findViewById(R.id.contentView)).getChildAt(0).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertArrayEquals(clip, Files.readAllBytes(new File(play.getStringExtra("path")).toPath()));
		// The player is built from that intent to show it starts with the path given.
		Robolectric.buildActivity(VideoPlayer.class, play).setup();

		// a download cancelled while it runs
		pager.setCurrentItem(2, false);
		waitFor("slow page", () -> page("slow.mp3") != null);
		button("slow.mp3").performClick();
		// Progress above zero means body bytes are arriving, and the button then offers to cancel.
		waitFor("body streaming", () -> ((ProgressBar) page("slow.mp3").findViewById(R.id.progressBar1)).getProgress() > 0);
		assertEquals("Cancel Download", button("slow.mp3").getText().toString());
		button("slow.mp3").performClick();
		// A stopped download leaves the service's queue.
		waitFor("download stopped", () -> !http.isInQueue(slowUrl));
		assertNotEquals("Cancel Download", button("slow.mp3").getText().toString());
		// The partial file would be named by the URL's hashCode, a dash and the file name; it must
		// not remain after cancelling.
		assertFalse(new File(PrefManager.getInstance(app).getSaveLocation(), String.valueOf(slowUrl.hashCode()) + "-slow.mp3").exists());
		slow.close();

		// delete the current file: gone from the pager and the database, its id returned
		long slowId = ChatsDb.getInstance(app).getAllMediaMessages(otherJid).get(2).databaseId;
		// Deleting removes the current page, slow.mp3 at index 2, leaving two pages.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		assertEquals(2, pager.getAdapter().getCount());
		assertFalse(ChatsDb.getInstance(app).getAllMediaMessages(otherJid).stream().anyMatch(m -> m.databaseId == slowId));
		// Going back finishes with RESULT_OK and the deleted ids, here just slowId.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new long[] { slowId }, shadowOf(activity).getResultIntent().getLongArrayExtra("deletedMessagesDatabaseId"));
	}

	@Test
	public void aDownloadAnsweredWithAnErrorStatusFailsAndSavesNothing() {
		// The local file need not exist; only the URL is used, and a fresh name under the uploads
		// path is one the server does not have.
		ChatMessage msg = ChatMessage.createFileMessage(new File("gone.txt"), "a@chatserver.example", "b@chatserver.example", Message.Type.chat);
		String url = "http://uploads.example/xmpp/upload/files/" + newName("gone");
		msg.setHttpUrl(url);
		HttpFileTransferService http = Robolectric.buildService(HttpFileTransferService.class).create().get();
		List<String> ends = new CopyOnWriteArrayList<>();
		// Only the complete and error callbacks are recorded, so the list shows which way the
		// download ended.
		http.setListener(new HttpFileTransferService.FileTransferListener() {
			public void onDownloadStarted(String u) { }
			public void onDownloadUpdate(String u, long total, long done) { }
			public void onDownloadComplete(String u) { ends.add("complete"); }
			public void onDownloadError(String u) { ends.add("error"); }
			public void onDownloadStopped(String u) { }
			public void onUploaded(String u) { }
		});
		http.downloadFile(msg);
		waitFor("download ended", () -> !ends.isEmpty());
		// Exactly one callback fires, and it is the error.
		assertEquals("[error]", ends.toString());
		assertFalse(msg.getFile(PrefManager.getInstance(app).getSaveLocation()).exists());
	}
}
