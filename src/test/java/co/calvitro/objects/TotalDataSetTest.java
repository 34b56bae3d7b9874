package co.calvitro.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import co.calvitro.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TotalDataSetTest extends AppTestBase {

	private final List<String> events = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
		@Override public int getItemCount() { return 0; }
	};

	{
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override public void onChanged() { events.add("all"); }
			@Override public void onItemRangeChanged(int start, int count) { events.add("changed " + start + "+" + count); }
			@Override public void onItemRangeInserted(int start, int count) { events.add("inserted " + start + "+" + count); }
			@Override public void onItemRangeRemoved(int start, int count) { events.add("removed " + start + "+" + count); }
			@Override public void onItemRangeMoved(int from, int to, int count) { events.add("moved " + from + ">" + to); }
		});
	}

	private static ChatUser user(String name, int group, int mucType) {
		ChatUser u = new ChatUser(name + (mucType > 0 ? "@conference.chatserver.example" : "@chatserver.example"));
		u.user_group = group;
		u.muc_type = mucType;
		return u;
	}

	private static List<Integer> viewTypes(TotalDataSet set) {
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < set.getCount(); i++) types.add(set.getItemViewType(i));
		return types;
	}

	/** Rows are header + users per non-empty group in the order Requests, Friends, Rooms; collapsing hides users. */
	@Test
	public void positionsAndViewTypesFollowGroupsAndToggle() {
		TotalDataSet set = new TotalDataSet();
		ChatUser req = user("req", ChatUser.UserGroups.INCOMING_CONTACT, 0), f1 = user("f1", 0, 0),
				f2 = user("f2", ChatUser.UserGroups.MUTED, 0), room = user("room", 0, 1);
		set.addUsers(new ArrayList<>(Arrays.asList(room, f1, req, f2)), adapter);
		assertEquals(Arrays.asList("all"), events);

		assertEquals(7, set.getCount());
		assertEquals(Arrays.asList(2, 1, 2, 1, 1, 2, 1), viewTypes(set));
		assertSame(req, set.getItem(1));
		assertSame(f1, set.getItem(3));
		assertSame(f2, set.getItem(4));
		assertSame(room, set.getItem(6));
		assertEquals("Friends", set.getParent(4).categoryTitle);
		assertEquals("Chat Rooms", set.getParent(5).categoryTitle);
		assertNull(set.getParent(7));
		assertEquals(Arrays.asList(req, f1, f2, room), set.buildList());
		assertEquals(4, set.updateUser(user("f2", 0, 0)));

		ParentObject friends = set.getParent(2);
		assertEquals(Arrays.asList(3, 2), toList(set.toggle(friends)));
		assertEquals(5, set.getCount());
		assertEquals(Arrays.asList(2, 1, 2, 2, 1), viewTypes(set));
		assertSame(room, set.getItem(4));
		assertEquals("Chat Rooms", set.getParent(3).categoryTitle);
		assertEquals(Arrays.asList(3, 2), toList(set.toggle(friends)));
		assertEquals(7, set.getCount());

		// With Requests empty, the first row is the Friends header.
		set.removeUser(req, adapter);
		assertEquals(Arrays.asList(2, 1, 1, 2, 1), viewTypes(set));
		assertSame(f1, set.getItem(1));
	}

	private static List<Integer> toList(int[] a) {
		return Arrays.asList(a[0], a[1]);
	}

	/** addUser / moveUserToTop / removeUser tell the adapter exactly the rows that changed. */
	@Test
	public void addMoveAndRemoveNotifyTheRowsTheyChange() {
		TotalDataSet set = new TotalDataSet();
		ChatUser f1 = user("f1", 0, 0), f2 = user("f2", 0, 0), room = user("room", 0, 2),
				req = user("req", ChatUser.UserGroups.INCOMING_CONTACT, 0);

		set.addUser(f1, adapter);   // new group: header + row at 0
		set.addUser(req, adapter);  // new group on top
		set.addUser(room, adapter); // new group after Requests and Friends (2 + 2 rows)
		set.addUser(f2, adapter);   // existing group: row under its header, header refreshed
		assertEquals(Arrays.asList("inserted 0+2", "inserted 0+2", "inserted 4+2", "inserted 3+1", "changed 2+1"), events);
		assertEquals(Arrays.asList(req, f2, f1, room), set.buildList());

		events.clear();
		set.moveUserToTop(f1, adapter);  // f1 row 4 -> first Friends row 3
		set.moveUserToTop(f1, adapter);  // already on top: refreshed in place
		assertEquals(Arrays.asList("moved 4>3", "changed 3+1"), events);
		assertEquals(Arrays.asList(req, f1, f2, room), set.buildList());

		ParentObject friends = set.getParent(2);
		set.toggle(friends);
		events.clear();
		ChatUser f3 = user("f3", 0, 0);
		set.addUser(f3, adapter); // collapsed: only the header is refreshed
		set.moveUserToTop(f1, adapter); // hidden rows are not moved
		assertEquals(Arrays.asList("changed 2+1"), events);
		set.moveUserToTop(f3, adapter);
		set.toggle(friends);

		events.clear();
		set.removeUser(f2, adapter);   // Friends keeps users: header refreshed, row 5 removed
		set.removeUser(req, adapter);  // last request: header and row go
		set.removeUser(room, adapter); // rows now: F hdr, f3, f1, room hdr(3), room(4)
		assertEquals(Arrays.asList("changed 2+1", "removed 5+1", "removed 0+2", "removed 3+2"), events);
		assertEquals(3, set.getCount());

		set.toggle(set.getParent(0));
		events.clear();
		set.removeUser(f3, adapter); // collapsed: header refreshed, the hidden row not removed
		set.removeUser(f1, adapter); // collapsed and emptied: only the header goes
		assertEquals(Arrays.asList("changed 0+1", "removed 0+1"), events);
		assertEquals(0, set.getCount());
	}
}
