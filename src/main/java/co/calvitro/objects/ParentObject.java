/*
 * Holds one group of chat users for a list that shows a header row followed by the users. size
 * gives the number of rows the group takes in the flat list, and get maps a row in that group to a
 * user.
 */
package co.calvitro.objects;

import java.util.ArrayList;

public class ParentObject {
    public String categoryTitle;
    public boolean expanded = true;
    public int categoryColor;


    ArrayList<ChatUser> chatsList = new ArrayList<>(10);

    public ParentObject(String categoryTitle,int categoryColor){
        this.categoryTitle = categoryTitle;
        this.categoryColor=categoryColor;
    }


    public int size() {
        // An empty group takes no rows, a collapsed one takes just its header, and an expanded one
        // with 3 users takes 4 rows.
        return chatsList.size() == 0 ? 0 : expanded ? chatsList.size() + 1 : 1;
    }

    public ChatUser get(int position) {
        // Row 0 is the header, so row 1 is the first user.
        return chatsList.get(position - 1);
    }

    public int num_users() {
        return chatsList.size();
    }

}
