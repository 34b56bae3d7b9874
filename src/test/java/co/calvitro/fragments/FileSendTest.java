/*
 * Drives a logged-in ChatActivity against a live chat server while a second account, connected as
 * a peer, collects every message it receives into a queue that later checks poll. openChat, row
 * and fileNamed are shared lookups that the single test leans on throughout. The steps must run in
 * the order written. The URL and size of the first upload are sent back by the peer as an incoming
 * file under a new name. That incoming row is then opened in the viewer and reported deleted.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import co.calvitro.AppTestBase;
import co.calvitro.ChatActivity;
import co.calvitro.R;
import co.calvitro.ViewFilesActivity;
import co.calvitro.database.ChatsDb;
import co.calvitro.objects.ChatMessage;
import co.calvitro.ui.holder.FileOutgoingChatMessage;
import co.calvitro.ui.holder.ImageIncomingChatMessage;
import co.calvitro.ui.holder.ImageOutgoingChatMessage;
import co.calvitro.xep.FileExtension;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A photo and a document sent from a chat (confirm, two-step upload with progress, message), a file received with its thumbnail, deleted in the viewer. */
public class FileSendTest extends AppTestBase {

	/**
	 * Starts a private chat, then polls the fragment manager until a resumed ChatViewFragment has
	 * the bare JID made from the username plus the server domain. The one-element array lets the
	 * lambda hand its find back out. If several match in one pass, the last one wins.
	 */
	static ChatViewFragment openChat(ChatActivity activity, String username) {
		activity.startPrivateChatWithThisUser(username);
		String jid = username + "@chatserver.example";
		ChatViewFragment[] found = new ChatViewFragment[1];
		waitFor("chat page open", () -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof ChatViewFragment && jid.equals(((ChatViewFragment) f).getBareJid()) && f.isResumed()) found[0] = (ChatViewFragment) f;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Scans only the child views the RecyclerView currently has attached, so a row not yet laid
	 * out or scrolled away gives null. The first child in layout order whose holder is an instance
	 * of the class is returned.
	 */
	static <T> T row(ChatViewFragment chat, Class<T> holder) {
		RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.recyclerView1);
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
			if (holder.isInstance(h)) return holder.cast(h);
		}
		return null;
	}

	/** The file of the first message received with a file of that name, or null. */
	static FileExtension fileNamed(Iterable<Message> got, String name) {
		for (Message m : got) {
			// The extension is looked up by element "file" in namespace "swap:xmpp:file". Messages
			// without it are skipped, and a null name never matches because name.equals is called
			// on the argument.
			FileExtension f = (FileExtension) m.getExtension("file", "swap:xmpp:file");
			if (f != null && name.equals(f.getName())) return f;
		}
		return null;
	}

	@Test
	public void photoGoesUpAndToThePeerAndAFileFromThePeerShowsItsThumbnail() throws Exception {
		String me = newName("fs"), other = newName("fso");
		register(me, "pw");
		register(other, "pw");
		XMPPTCPConnection peer = peer(other, "pw");
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		// The filter passes only Message stanzas, so the cast holds. The listener runs off the
		// test thread, and the LinkedBlockingQueue's weakly consistent iterators let the test
		// stream over it while it grows.
		peer.addAsyncStanzaListener(s -> got.add((Message) s), new StanzaTypeFilter(Message.class));
		loginAndStartService(me, "pw");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The progress bar turning GONE is taken as contacts having loaded before any chat is
		// opened.
		waitFor("contacts loaded", () -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		ChatViewFragment chat = openChat(activity, other);

		// an image whose file can't be found is not offered
		chat.onActivityResult(ChatViewFragment.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		// Idling the main looper runs any work the result posted, so a confirm fragment would
		// already be added if the app had offered the image.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm"));

		File photo = new File(app.getFilesDir(), "beach.png");
		// A real 400×300 PNG is written into the app's files directory, so the picked Uri resolves
		// to a readable file.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		chat.onActivityResult(ChatViewFragment.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		shadowOf(Looper.getMainLooper()).idle();
		// The confirm dialog is found by its tag, and pressing its positive button starts the
		// send.
		ConfirmSendFragment confirm = (ConfirmSendFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Messages without the file extension are ignored, so the wait ends on the first
		// file-bearing message.
		waitFor("peer receives the file", () -> got.stream().anyMatch(m -> m.getExtension("file", "swap:xmpp:file") != null));
		Message m = got.stream().filter(x -> x.getExtension("file", "swap:xmpp:file") != null).findFirst().get();
		FileExtension file = (FileExtension) m.getExtension("file", "swap:xmpp:file");
		assertEquals("beach.png", file.getName());
		assertEquals(1, m.getExtensions("file", "swap:xmpp:file").size());
		assertTrue(file.getUrl(), file.getUrl().startsWith("http://uploads.example/xmpp/upload/files/"));
		// Fetching the URL and decoding it as an image shows the upload stored a readable picture,
		// not just a record.
		assertNotNull(ImageIO.read(new URL(file.getUrl())));
		// The database's first media message for the peer must point at the same download URL the
		// peer received.
		ChatMessage stored = ChatsDb.getInstance(app).getAllMediaMessages(other + "@chatserver.example").get(0);
		assertEquals(file.getUrl(), stored.getFileDownloadUrl());
		waitFor("upload progress at 100%", () -> {
			ImageOutgoingChatMessage sent = row(chat, ImageOutgoingChatMessage.class);
			// The row's ChatMessage is read from a view tag on the thumbnail stored under key
			// R.id.button2. The wait ends once its progress reaches 100.
			return sent != null && ((ChatMessage) sent.itemView.findViewById(R.id.file_thumb).getTag(R.id.button2)).getProgress() == 100;
		});
		assertEquals("beach.png", ((ChatMessage) row(chat, ImageOutgoingChatMessage.class).itemView.findViewById(R.id.file_thumb).getTag(R.id.button2)).getFileName());

		// a document goes as a file, not as an image
		File notes = new File(app.getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "shopping list".getBytes("UTF-8"));
		// No confirm step is clicked on the PICK_FILE path, and waitFor is relied on to let the
		// send complete.
		chat.onActivityResult(ChatViewFragment.PICK_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		waitFor("peer receives the document", () -> fileNamed(got, "notes.txt") != null);
		waitFor("shown as a file row", () -> row(chat, FileOutgoingChatMessage.class) != null);

		// a photo taken through the send button's popup goes to the peer
		installCamera();
		chat.getView().findViewById(R.id.button1).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0); // "Take Photo", below the title row
		// The camera intent's EXTRA_OUTPUT Uri gives the path where the app expects the capture.
		// The test writes a 64×48 JPEG there itself, then delivers RESULT_OK with null data, as a
		// camera writing to EXTRA_OUTPUT would.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		waitFor("peer receives the photo", () -> fileNamed(got, shot.getName()) != null);
		assertEquals(64, ImageIO.read(new URL(fileNamed(got, shot.getName()).getUrl())).getWidth()); // uploaded recompressed

		// The peer replies with a chat message to the app user that carries the first upload's URL
		// and size under the name sunset.png. The app therefore has to fetch an image already on
		// the server and show it as incoming.
		Message back = new Message(me + "@chatserver.example", Message.Type.chat);
		FileExtension ext = new FileExtension();
		ext.setName("sunset.png");
		ext.setUrl(file.getUrl());
		ext.setSize(file.getSize());
		back.setBody(file.getUrl());
		back.addExtension(ext);
		peer.sendStanza(back);
		waitFor("thumbnail shown", () -> {
			ImageIncomingChatMessage in = row(chat, ImageIncomingChatMessage.class);
			Drawable d = in == null ? null : ((ImageView) in.itemView.findViewById(R.id.file_thumb)).getDrawable();
			// Only a BitmapDrawable of width 240 counts, which tells the decoded thumbnail apart
			// from the 400-pixel source and from any placeholder drawable.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 240;
		});

		// files deleted in the viewer leave the open chat
		RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.recyclerView1);
		// The count is taken before the click, so the later wait can expect exactly one fewer
		// item.
		int shown = list.getAdapter().getItemCount();
		row(chat, ImageIncomingChatMessage.class).itemView.findViewById(R.id.file_thumb).performClick();
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ViewFilesActivity.class.getName(), view.getComponent().getClassName());
		// The viewer activity is never run. The test hands back a result as if it had deleted the
		// message whose databaseId the launch intent carried, with -1 if that extra were missing.
		long[] deleted = { view.getLongExtra("databaseId", -1) };
		// The result names the open chat's JID and a long array of deleted database ids, which the
		// chat page uses to drop those rows.
		shadowOf(activity).receiveResult(view, Activity.RESULT_OK, new Intent().putExtra("jid", other + "@chatserver.example").putExtra("deletedMessagesDatabaseId", deleted));
		waitFor("deleted file gone from the chat", () -> list.getAdapter().getItemCount() == shown - 1);
	}
}
