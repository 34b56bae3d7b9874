/*
 * A view whose background shows the chosen color; tapping it opens a popup grid of a fixed color
 * table, and choosing a cell sets that color and tells the registered listener. The popup and its
 * adapter are rebuilt on each tap, while the color table is one static array shared by every
 * instance. A gray triangle in the bottom-right corner is drawn on every frame, and a tint covers
 * the view while the popup is open.
 */
package co.calvitro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import co.calvitro.R;
import co.calvitro.extras.Utils;

public class ColorPicker extends View implements View.OnClickListener {

    /**
     * Colors in grid order; a grid position indexes this array directly, both for cell backgrounds
     * and for the chosen color.
     */
    private final static int[] data = new int[] {
            0xfff44336, 0xff673ab7, 0xff03a9f4, 0xff4caf50, 0xffffeb3b,
            0xffff5722, 0xff607d8b, 0xffe91e63, 0xff3f51b5, 0xff00bcd4,
            0xff8bc34a, 0xffffc107, 0xff9c27b0, 0xff2196f3, 0xff009688,
            0xffcddc39, 0xffff9800, 0xff9e9e9e};
    int canvasWidth, canvasHeight;
    Paint trianglePaint;
    Path trianglePath;
    Paint borderPaint;
    boolean isPopShowing;
    GridAdapter colorAdapter;
    ProgressBar loadingBar;
    /**
     * Optional; notified from setSelectedColor on every selection, including selections made in
     * code.
     */
    private AdapterView.OnItemSelectedListener listener;
    int selectedColor;

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * All three constructors call this, so every instance responds to clicks and starts with a
     * color.
     */
    private void init() {
        setOnClickListener(this);
        setFocusable(true);
        // Starts with data[3] as background and as the selected color.
        selectedColor = data[3];
        setBackgroundColor(data[3]);
    }

    private void init_canvas(Canvas canvas) {
        // Built on the first draw and again whenever the width or height differs from the stored
        // size; both start at zero.
        if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            trianglePaint = new Paint();
            trianglePaint.setColor(Color.GRAY);
            trianglePaint.setStyle(Paint.Style.FILL);

            borderPaint = new Paint();
            borderPaint.setColor(Color.BLUE);
            borderPaint.setAlpha(100);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1);

            // small triangle in the bottom-right corner
            trianglePath = new Path();
            // For a 120 by 40 canvas the triangle's corners are (120, 30), (120, 40) and (90, 40).
            trianglePath.moveTo(canvasWidth, canvasHeight * 3 / 4);
            trianglePath.lineTo(canvasWidth, canvasHeight);
            trianglePath.lineTo(canvasWidth * 3 / 4, canvasHeight);
            trianglePath.close();
            trianglePath.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super draws the background color, so the triangle and tint are painted over it.
        super.onDraw(canvas);
        init_canvas(canvas);
        canvas.drawPath(trianglePath, trianglePaint);
        if (isPopShowing) {
            // Fills the whole canvas with this fixed color while the popup is open.
            canvas.drawColor(0x440aa9ff);
        }
    }

    /**
     * Of this listener, only onItemSelected is ever called.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showColorBox() {

        final Context ctx = getContext();

        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the popup opens.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        colorAdapter = new GridAdapter(ctx);

        final PopupWindow pop = new PopupWindow(ctx);
        RelativeLayout layout = new RelativeLayout(ctx);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each column takes 52dp while cells are 50dp, and 2dp of spacing separates cells in both
        // directions.
        int col_width = Utils.calculateDpToPixel(ctx, 52);
        int padding = Utils.calculateDpToPixel(ctx, 2);

        final int num_col = 4;
        pop.setWidth(col_width * num_col);
        // The popup is square, four column widths on each side.
        pop.setHeight(col_width * num_col);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_with_grey_border));

        GridView grid = new GridView(ctx);
        grid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        grid.setNumColumns(num_col);
        grid.setVerticalSpacing(padding);
        grid.setHorizontalSpacing(padding);
        grid.setAdapter(colorAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes data directly, since the adapter shows the table in order.
                setSelectedColor(data[position]);
                pop.dismiss();
            }

        });

        layout.addView(grid);
        // Dismissal by any route clears the tint and redraws.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isPopShowing = false;
                invalidate();
            }
        });

        pop.setFocusable(true);
        pop.setContentView(layout);
        pop.showAsDropDown(this);

        isPopShowing = true;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * The background changes at once; the listener then gets null for parent and view, the color
     * value itself in the position argument, and zero as the id.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        setBackgroundColor(selectedColor);
        if (listener != null)
            listener.onItemSelected(null, null, selectedColor, 0);
    }

    @Override
    public void onClick(View view) {
        showColorBox();
    }

    private class GridAdapter extends BaseAdapter {
        int widthPx, heightPx, paddingPx;

        public GridAdapter(Context context) {
            // Cells are 50dp square.
            widthPx = heightPx = Utils.calculateDpToPixel(context, 50);
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Integer getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = new View(getContext());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(widthPx, heightPx);
                v.setLayoutParams(params);
            }

            // Runs on every call, since a recycled cell may still show another position's color.
            v.setBackgroundColor(data[position]);

            return v;
        }
    }
}
