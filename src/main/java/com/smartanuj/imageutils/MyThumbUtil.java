package com.smartanuj.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Scaled-down copies of image files.
 */
public class MyThumbUtil {

	/**
	 * Decodes an image so that its longer side is at most maxSize pixels, turned clockwise by
	 * rotation degrees (0 keeps it). Null when the file can't be decoded.
	 */
	public static Bitmap scaleImage(String path, int maxSize, int rotation) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		while (longer / (opts.inSampleSize * 2) >= maxSize) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) return null;
		float scale = Math.min(1f, maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale == 1f && rotation % 360 == 0) return bitmap;
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(rotation);
		Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}
}
