package co.calvitro.helpers;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Maps a picked file's Uri to a path on the file system.
 */
public class FilePathHelper {

	/**
	 * The file path of a picked Uri: a file Uri's path, a document's or media item's data column,
	 * or else a copy of the content in the app's cache. Null when none of these works.
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) return uri.getPath();
		if (!"content".equalsIgnoreCase(scheme)) return null;
		String path = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				String[] split = docId.split(":", 2);
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority) && split.length == 2
						&& "primary".equalsIgnoreCase(split[0])) {
					path = Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					if (docId.startsWith("raw:")) {
						path = docId.substring(4);
					} else if (docId.matches("\\d+")) {
						path = getDataColumn(context, ContentUris.withAppendedId(
								Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
					}
				} else if ("com.android.providers.media.documents".equals(authority) && split.length == 2) {
					Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
					if (contentUri != null) {
						path = getDataColumn(context, contentUri, "_id = ?", new String[] { split[1] });
					}
				}
			} else {
				path = getDataColumn(context, uri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (path != null && new File(path).canRead()) return path;
		return copyToCache(context, uri);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection,
				selectionArgs, null);
		if (c == null) return null;
		try {
			int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
			return index > -1 && c.moveToFirst() ? c.getString(index) : null;
		} finally {
			c.close();
		}
	}

	/** Copies content that has no readable file into the cache, keeping its display name. */
	private static String copyToCache(Context context, Uri uri) {
		String name = null;
		try {
			Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) > -1) {
						name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					c.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (name == null) name = uri.getLastPathSegment();
		if (name == null) return null;
		File dir = new File(context.getCacheDir(), "picked");
		dir.mkdirs();
		File out = new File(dir, new File(name).getName());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) return null;
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				in.close();
				os.close();
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			out.delete();
			return null;
		}
	}
}
