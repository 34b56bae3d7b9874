package com.smartanuj.imageutils;

import android.graphics.Bitmap;

import com.melsalix.utils.Utils;

/**
 * Image files read for display.
 */
public class ImageUtils {

	private static final int MAX_SIZE = 1024;

	/** The image at path, upright (EXIF orientation applied) and at most 1024 px; null if unreadable. */
	public static Bitmap retrieveBitmap(String path) {
		if (path == null) return null;
		return MyThumbUtil.scaleImage(path, MAX_SIZE, Utils.getImageOrientation(path));
	}
}
