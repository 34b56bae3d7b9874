package co.calvitro.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Maps a picked file's Uri to a path on the file system.
 */
public class FilePathHelper {

	/** The path of a file Uri, or a content Uri's data column; null when it can't be mapped. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) c.close();
		}
	}
}
