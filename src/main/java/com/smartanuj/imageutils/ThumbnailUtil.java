package com.smartanuj.imageutils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Thumbnails of video files.
 */
public class ThumbnailUtil {

	/**
	 * A frame of the video: MediaStore.Video.Thumbnails.MINI_KIND gives at most 512 px,
	 * MICRO_KIND 96 x 96, any other kind the frame at full size. Null when it can't be read.
	 */
	public static Bitmap createVideoThumbnail(String path, int kind) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame = null;
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime(-1);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		if (frame == null) return null;
		if (kind == MediaStore.Video.Thumbnails.MICRO_KIND) {
			return ThumbnailUtils.extractThumbnail(frame, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		int longer = Math.max(frame.getWidth(), frame.getHeight());
		if (kind == MediaStore.Video.Thumbnails.MINI_KIND && longer > 512) {
			float scale = 512f / longer;
			Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
					Math.round(frame.getHeight() * scale), true);
			frame.recycle();
			return scaled;
		}
		return frame;
	}
}
