/*
 * Seeds posts straight into the board server over HTTP at a random point, sets the app user's
 * stored location to that point, and then reads, posts and acts on posts through the noticeboard's
 * rows and item dialogs. The helpers look up a fragment by class, find a visible row by its
 * message text, and click a row to pick a dialog item by zero-based index. The test sets activity
 * and list before any helper that reads them is called.
 */
package co.calvitro.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import co.calvitro.AppTestBase;
import co.calvitro.ChatActivity;
import co.calvitro.R;
import co.calvitro.database.PrefManager;

import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The noticeboard, page 0 of the chat screen. */
public class NoticeBoardFragmentTest extends AppTestBase {

	private ChatActivity activity;
	private RecyclerView list;

	private <T> T fragment(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		return null;
	}

	private View post(String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			// Every visible row is assumed to hold an R.id.msg TextView. Only attached children
			// are searched, so an unlaid row gives null.
			if (text.equals(((TextView) item.findViewById(R.id.msg)).getText().toString())) return item;
		}
		return null;
	}

	private void choose(View item, int option) {
		item.performClick();
		// Clicks the item in the most recently shown AlertDialog, the one opened by clicking the
		// row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void readPostDeleteOwnAndReplyToOthers() throws Exception {
		String me = newName("nb"), other = newName("nbo");
		register(me, "pw");
		register(other, "pw");
		Random r = new Random();
		// Latitude falls in [-50, 50) and longitude in [-150, 150).
		double lat = r.nextDouble() * 100 - 50, lon = r.nextDouble() * 300 - 150;
		String hers = "lunch at noon " + other, mine = "who is around " + me, far = "far away " + other;
		get("http://x1.board.example:3000/add?from=" + other + "&msg=" + enc(hers) + "&lat=" + lat + "&lon=" + lon);
		get("http://x1.board.example:3000/add?from=" + other + "&msg=" + enc(far) + "&lat=" + (lat + 1) + "&lon=" + lon);
		// The far post sits one degree of latitude north of the other and is expected not to be
		// listed. The stored location matches the first post's point exactly.
		PrefManager.getInstance(app).setLatLong(lat, lon);
		loginAndStartService(me, "pw");
		activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
		NoticeBoardFragment board = fragment(NoticeBoardFragment.class);
		list = (RecyclerView) board.getView().findViewById(R.id.rec1);
		waitFor("post around shown", () -> post(hers) != null);
		assertTrue(post(far) == null);

		TextView edit = (TextView) board.getView().findViewById(R.id.editText1);
		edit.setText(mine);
		((ImageButton) board.getView().findViewById(R.id.button1)).performClick();
		// An emptied edit box as well as the new row are required, so the wait ends only after the
		// send has finished.
		waitFor("own post shown", () -> post(mine) != null && edit.getText().length() == 0);
		String around = "http://x1.board.example:3000/get?lat=" + lat + "&lon=" + lon;
		// The server's own listing for the same point must contain the new post, not just the
		// app's list.
		assertTrue(get(around).contains(mine));

		choose(post(mine), 1); // copy, delete
		// A count of 1 leaves only the other user's nearby post, since the far post was never
		// listed.
		waitFor("own post gone", () -> list.getAdapter().getItemCount() == 1);
		assertFalse(get(around).contains(mine));

		choose(post(hers), 0); // view profile, reply, copy
		waitFor("profile shown", () -> fragment(ViewProfileFragment.class) != null);
		// The second item in another user's post dialog must open a resumed chat page with the
		// poster's bare JID.
		choose(post(hers), 1);
		String jid = other + "@chatserver.example";
		waitFor("chat with the poster open", () -> {
			ChatViewFragment chat = fragment(ChatViewFragment.class);
			return chat != null && jid.equals(chat.getBareJid()) && chat.isResumed();
		});
	}
}
