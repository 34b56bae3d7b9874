/*
 * Linear layout manager that follows new content: after items are added or the data set changes,
 * it smooth-scrolls to the end, but only when the user was already at the bottom.
 */
package co.calvitro.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class MLinearLayoutManager extends LinearLayoutManager{
    public MLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        scrollToBottom(recyclerView);
    }

    private void scrollToBottom(RecyclerView recyclerView) {
        int totalItems = recyclerView.getAdapter().getItemCount();
        // With 10 items after an insert, a last visible position of 8 means the previous last row
        // was on screen, so it scrolls; otherwise the scroll position is kept.
        if (findLastVisibleItemPosition() == totalItems - 2) {
            recyclerView.smoothScrollToPosition(totalItems);
        }
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        scrollToBottom(recyclerView);
    }
}
