/*
 * Image view that can paint one bitmap centred beneath its image and another centred above it.
 * onDraw paints the underlay, then the normal image, then the overlay. The overlay only appears
 * after setImageBitmap has received a non-null bitmap. When squaring is on, setImageBitmap crops
 * the bitmap to a square first.
 */
package co.calvitro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import co.calvitro.R;

/**
 * This view supports setting a drawable on top of the image
 */
public class DrawableOverlayImageView extends ImageView {

    public static final int RESOURCE_VIDEO_PLAY_LARGE = R.drawable.ic_overlay_video_blue_large;
    public static final int RESOURCE_VIDEO_PLAY_SMALL = R.drawable.ic_overlay_video_blue;

    Bitmap underlay;
    Bitmap overlay;

    boolean squareImage = false;

    Paint paint;

    private boolean isImageSet = false;

    public DrawableOverlayImageView(Context context) {
        super(context);
        init(context);
    }

    public DrawableOverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawableOverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Sets a bitmap drawable that is drawn centred beneath the image.
     */
    public void setUnderlayDrawable(int resourceId) {
        Drawable overlay = getContext().getResources().getDrawable(resourceId);
        // The drawable must be a BitmapDrawable; any other type makes this cast throw
        // ClassCastException.
        underlay = ((BitmapDrawable) overlay).getBitmap();
    }

    /**
     * Sets a bitmap drawable that is drawn centred above the image, once an image bitmap is set.
     */
    public void setOverlayDrawable(int resourceId) {
        Drawable overlay = getContext().getResources().getDrawable(resourceId);
        this.overlay = ((BitmapDrawable) overlay).getBitmap();
    }

    public void removeOverlayDrawable() {
        this.overlay = null;
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * @param val True to square the image before showing
     */
    public void setImageSquared(boolean val) {
        squareImage = val;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Squaring keeps the top-left square whose side is the shorter edge; a 300 by 200 bitmap
        // becomes 200 by 200, taken from (0, 0).
        if (bitmap != null && squareImage) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            if (width != height) {
                int dimen = Math.min(width, height);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, dimen, dimen);
            }
        }
        super.setImageBitmap(bitmap);
        // Only setImageBitmap updates this flag, so images set through other setters do not enable
        // the overlay.
        isImageSet = (bitmap != null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (underlay != null) {
            // Centring uses integer division; a 40px bitmap on a 101px canvas starts at (101 - 40)
            // / 2 = 30.
            canvas.drawBitmap(underlay, (canvas.getWidth() - underlay.getWidth()) / 2, (canvas.getHeight() - underlay.getHeight()) / 2,
                              paint);
        }

        // Painting the image after the underlay lets the image cover it, and the overlay painted
        // next sits on top of both.
        super.onDraw(canvas);
        if (isImageSet && overlay != null) {
            canvas.drawBitmap(overlay, (canvas.getWidth() - overlay.getWidth()) / 2, (canvas.getHeight() - overlay.getHeight()) / 2,
                              paint);
        }
    }
}
