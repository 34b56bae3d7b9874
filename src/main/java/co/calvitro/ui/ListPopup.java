/*
 * Builds a list of icon-and-text items, with an optional title row on top, and shows it either as
 * a dialog or as a modal drop-down anchored to a view. Items and title are collected first through
 * addItem and setTitle. Then show wraps them in the inner adapter, which adds the title as row 0
 * when one is set. The click handlers strip that header, so the caller's listener receives the
 * index into the added items.
 */
package co.calvitro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ListPopupWindow;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.calvitro.extras.Utils;

import java.util.ArrayList;

public class ListPopup {
    /**
     * Null means no header row; the adapter reads it on every call, so it decides the row count,
     * the view types and the position shift.
     */
    private String ListTitle;
    private Context context;
    private ArrayList<DataClass> data = new ArrayList<>(6);
    private Resources resources;

    public ListPopup(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    public void addItem(Drawable ic, String title) {
        data.add(new DataClass(ic, title));
    }

    /**
     * Passing -1 as the resource id adds an item with no icon; any other value is loaded as a
     * drawable from the context's resources.
     */
    public void addItem(int icon, String title) {
        Drawable ic = null;
        if (icon != -1) {
            ic = resources.getDrawable(icon);
        }

        data.add(new DataClass(ic, title));
    }

    public void setTitle(String title) {
        ListTitle = title;
    }

    /**
     * A null anchor shows the list inside an AlertDialog; otherwise a ListPopupWindow is anchored
     * to the view, sized to the widest row and made modal. Each call builds a new adapter over the
     * current items.
     */
    public void show(View v, final AdapterView.OnItemClickListener clickListener) {
        final ListAdapter adapter = new ListAdapter(context);

        if (v == null) {
            ListView lv = new ListView(context);
            lv.setBackgroundColor(Color.WHITE);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // As in the popup below, the title row is skipped and not counted
                    if (ListTitle != null && position-- == 0)
                        return;
                    // Position has already been shifted by the post-decrement above: with a title,
                    // adapter row 3 arrives as 2, the third added item; without a title it passes
                    // through unchanged.
                    clickListener.onItemClick(parent, view, position, id);
                }

            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(lv);
            AlertDialog d = builder.create();
            d.show();
        } else {
            final ListPopupWindow pop = new ListPopupWindow(context);

            pop.setAnchorView(v);
            pop.setAdapter(adapter);

            pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The title row is not clickable and not part of the data
                    if (ListTitle != null) {
                        if (position == 0)
                            return;
                        else
                            position--;
                    }
                    // The popup is dismissed before the caller's listener runs.
                    pop.dismiss();
                    clickListener.onItemClick(parent, view, position, id);
                }
            });

            // Sizes the popup to its widest row: for example, rows measuring 180 and 240 px give a
            // content width of 240 px.
            int width = measureContentWidth(adapter, context);
            Utils.log("Robin" , adapter.getCount() + ":width:" + width);
            pop.setContentWidth(width);
            pop.setModal(true);
            pop.show();
        }
    }

    /**
     * Measures the width of the given list adapter's content.
     *
     * @param listAdapter ListAdapter whose width you want to measure
     * @param context     context used to create the measuring parent
     * @return width of listAdapter
     */
    private int measureContentWidth(ListAdapter listAdapter, Context context) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        final ListAdapter adapter = listAdapter;
        // UNSPECIFIED specs let each row report its natural size, with no limit from a parent.
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An empty adapter skips the loop, so the method returns 0.
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A view is passed back as convertView only while the view type stays the same. With a
            // title, row 0 has type 1 and row 1 has type 0, so itemView is reset before both.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // One FrameLayout is created lazily and used as the parent for every measured row.
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    class DataClass {
        Drawable icon;
        String title;

        public DataClass(Drawable icon, String title) {
            this.icon = icon;
            this.title = title;
        }
    }

    /**
     * Adapter over the outer items; when a title is set, each adapter position is one ahead of its
     * item index.
     */
    class ListAdapter extends BaseAdapter {
        private Context context;

        private int textviewPaddingAll;
        private int textViewPaddingRight;
        private int iconPadding;

        private ListAdapter(Context context) {
            this.context = context;
            textviewPaddingAll = Utils.calculateDpToPixel(context, 10);
            textViewPaddingRight = Utils.calculateDpToPixel(context, 30);
            iconPadding = Utils.calculateDpToPixel(context, 5);
        }

        @Override
        public int getCount() {
            int size = data.size();
            // For example, three items with a title give four rows.
            return (ListTitle != null) ? size + 1 : size;
        }

        @Override
        public DataClass getItem(int position) {
            // Shifts the position to the item index, which is only valid for item rows, since the
            // header would become -1. getView calls this only for type 0, and that type excludes
            // the header.
            if (ListTitle != null)
                position--;
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call; convertView is not used.
            View v = null;
            switch (getItemViewType(position)) {
                // Item row: 18sp text, centred vertically, with extra right padding and the icon
                // drawn on the left at its intrinsic size when one is present.
                case 0:
                    DataClass data = getItem(position);
                    TextView tv = new TextView(context);
                    tv.setPadding(textviewPaddingAll, textviewPaddingAll, textViewPaddingRight, textviewPaddingAll);
                    tv.setCompoundDrawablePadding(iconPadding);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    tv.setText(data.title);

                    if (data.icon != null)
                        tv.setCompoundDrawablesWithIntrinsicBounds(data.icon, null, null, null);

                    v = tv;
                    break;
                // Header row: the title in white, centred, on a solid blue background.
                case 1:
                    TextView title = new TextView(context);
                    title.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setBackgroundColor(0xFF0099CC);
                    title.setTextColor(Color.WHITE);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    title.setText(ListTitle);
                    v = title;
                    break;
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return ListTitle != null ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header at position 0, and only when a title is set; every other row is
            // type 0.
            return position == 0 && ListTitle != null ? 1 : 0;
        }
    }
}
