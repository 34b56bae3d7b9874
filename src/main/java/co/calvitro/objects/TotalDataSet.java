/*
 * Arranges three fixed groups (Requests, Friends, Chat Rooms) as one flat list of header and user
 * rows for a RecyclerView. Each method walks the groups in order and adds up each group's size to
 * turn a flat row number into a group and a position within it. Methods that change a group's list
 * also send the matching adapter notifications, so the list and the adapter must change together.
 */
package co.calvitro.objects;

import android.support.v7.widget.RecyclerView;

import co.calvitro.R;

import java.util.ArrayList;

public class TotalDataSet {

    /**
     * The order is fixed: index 0 is Requests, 1 is Friends and 2 is Chat Rooms; addUser and
     * addUsers rely on these indexes.
     */
    ArrayList<ParentObject> data = new ArrayList<>(3);

    public TotalDataSet() {
        data.add(new ParentObject("Requests",R.color.indigo_50));
        data.add(new ParentObject("Friends",R.color.lime_50));
        data.add(new ParentObject("Chat Rooms",R.color.green_50));
    }

    public int getCount() {
        int size = 0;
        for (ParentObject d : data) {
            size += d.size();
        }
        return size;
    }

    public int getItemViewType(int position) {
        // Returns 2 for a header row and 1 for a user row; e.g. with sizes 3, 0 and 4, row 3 is
        // the Chat Rooms header and gives 2, while row 4 gives 1.
        int c = 0;
        for (ParentObject d : data) {
            if (position > c)
                c += d.size();
            if (position == c)
                return 2;
        }
        return 1;
    }

    public ChatUser getItem(int position) {
        for (ParentObject d : data) {
            // The position is made relative to each group in turn; position 0 within a group is
            // its header row.
            if (position < d.size()) {
                return d.get(position);
            }
            position -= d.size();
        }
        return null;
    }

    public ParentObject getParent(int position) {
        for (ParentObject d : data) {
            // Returns the group whose rows include the position, header or user, and null past the
            // last row.
            position -= d.size();
            if (position < 0)
                return d;
        }
        return null;
    }


    /**
     * Moves the user to the top of the parent group it already was in
     */
    public void moveUserToTop(ChatUser updatedItem, RecyclerView.Adapter adapter) {
        // index starts at the first user row of the first group and moves past each group that
        // does not hold the user.
        int index = 1;
        for (ParentObject d : data) {
            int i = d.chatsList.indexOf(updatedItem);
            if (i > -1) {
                d.chatsList.remove(i);
                d.chatsList.add(0, updatedItem);
                // In a collapsed group the list is still reordered, but no rows are shown, so
                // there is nothing to notify.
                if (!d.expanded)
                    break;
                if (i == 0)
                    adapter.notifyItemChanged(index);
                else
                    adapter.notifyItemMoved(index + i, index);
            } else {
                index += d.size();
            }
        }
    }

    public ChatUser findChatUserForBareJid(String bareJid) {
        for (ParentObject d : data) {
            for (ChatUser user : d.chatsList) {
                if (user.getBare_jid().equals(bareJid)) {
                    return user;
                }
            }
        }
        return null;
    }

    public void removeUser(ChatUser user, RecyclerView.Adapter adapter) {
        // index ends up as the flat row of the removed user: the rows of the earlier groups, plus
        // the position within the group, plus 1 for the header.
        int index = 0;
        for (ParentObject d : data) {
            int in = d.chatsList.indexOf(user);
            if (in > -1) {
                index += in + 1;
                d.chatsList.remove(in);
                // When the last user goes, the header goes with it (2 rows, 1 when collapsed).
                // Otherwise the header is refreshed and the row, if shown, removed.
                if (d.chatsList.size() != 0) {
                    adapter.notifyItemChanged(index - in - 1);
                    if (d.expanded)
                        adapter.notifyItemRemoved(index);
                }
                else
                    adapter.notifyItemRangeRemoved(index - in - 1, d.expanded ? 2 : 1);
            } else {
                index += d.size();
            }
        }
    }

    public void addUsers(ArrayList<ChatUser> chatsList, RecyclerView.Adapter adapter) {
        // New users are appended to the end of their group, and the whole list is refreshed once.
        for (int i = 0; i < chatsList.size(); i++) {
            ChatUser u = chatsList.get(i);
            if (u.isUserIncomingContact())
                data.get(0).chatsList.add(u);
            else if (u.isMUC())
                data.get(2).chatsList.add(u);
            else
                data.get(1).chatsList.add(u);
        }
        adapter.notifyDataSetChanged();
    }

    public void addUser(ChatUser u, RecyclerView.Adapter adapter) {
        int catId = 0;
        // The flat row of the chosen group's header, found by adding up the sizes of the groups
        // before it.
        int indexToUpdate = 0;
        boolean newCat = false;
        if (u.isUserIncomingContact()) {
            catId = 0;
            data.get(catId).chatsList.add(0, u);
            if(data.get(catId).chatsList.size()==1)
                newCat=true;
            indexToUpdate += 0;
        } else if (u.isMUC()) {
            data.get(2).chatsList.add(0, u);
            catId = 2;
            indexToUpdate += data.get(0).size() + data.get(1).size();
            if(data.get(catId).chatsList.size()==1)
                newCat=true;
        } else {
            data.get(1).chatsList.add(0, u);
            catId = 1;
            indexToUpdate += data.get(0).size();
            if(data.get(catId).chatsList.size()==1)
                newCat=true;
        }

        if (newCat) {
            // A group that was empty gains both its header and its first user, so two rows are
            // inserted at the header's position.
            adapter.notifyItemRangeInserted(indexToUpdate, 2);
        } else {
            if (data.get(catId).expanded)
                adapter.notifyItemInserted(indexToUpdate + 1);
            // The user goes first in the group, just below the header; the header is refreshed
            // because it shows the group's count.
            adapter.notifyItemChanged(indexToUpdate);
        }
    }

    /**
     * @return the position of the user.
     */
    public int updateUser(ChatUser updatedItem) {
        // Gives the flat row of the replaced user, or 1 plus the total row count if no user
        // matches.
        int index = 1;
        for (ParentObject d : data) {
            int i = d.chatsList.indexOf(updatedItem);
            if (i > -1) {
                ChatUser user = d.chatsList.get(i);
                d.chatsList.set(i, updatedItem);
                index += i;
                break;
            } else {
                index += d.size();
            }
        }
        return index;
    }


    /**
     * @return start position of the group's items, and the number of items shown or hidden
     */
    public int[] toggle(ParentObject obj) {
        // startPos is the header row of obj; ParentObject does not override equals, so the match
        // is by identity.
        int startPos = 0;
        for (ParentObject ob : data) {
            if (ob.equals(obj))
                break;
            startPos += ob.size();
        }
        obj.expanded = !obj.expanded;
        // The range starts below the header and counts every user in the group, whether the group
        // is being shown or hidden.
        return new int[]{startPos + 1, obj.chatsList.size()};
    }


    /**
     * Users come in group order (Requests, Friends, Chat Rooms) without header rows.
     */
    public ArrayList<ChatUser> buildList() {
        ArrayList<ChatUser> u = new ArrayList<>(this.getCount());
        for (ParentObject ob : data)
            u.addAll(ob.chatsList);
        return u;
    }

    /**
     * Only changes the in-memory flags; no adapter notification is sent.
     */
    public void closeAllChats() {
        for (ParentObject ob : data)
            for (ChatUser c : ob.chatsList)
                c.closeChat();
    }

}
