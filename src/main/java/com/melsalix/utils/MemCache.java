/*
 * Holds decoded bitmaps in one process-wide LRU cache keyed by string and sized to a quarter of
 * the maximum heap. Both the limit and each entry's size are measured in kilobytes.
 */
package com.melsalix.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class MemCache {
	private static long maxMemory;
	private static LruCache<String, Bitmap> cache;

	static {
		initCache();
	}

	private static void initCache() {
		maxMemory = Runtime.getRuntime().maxMemory() / 1024;
		int memoryLimit = (int) (maxMemory / 4);

		cache = new LruCache<String, Bitmap>(memoryLimit) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// E.g. a 1000x1000 bitmap with 4000 row bytes counts 3906 KB; a bitmap under 1 KB
				// counts as 0.
				return (value.getRowBytes() * value.getHeight()) / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
			}

		};
	}

	public static Bitmap remove(String hash) {
		return cache.remove(hash);
	}

	public static void put(String hash, Bitmap bitmap) {
		if (bitmap != null)
			cache.put(hash, bitmap);
	}

	public static Bitmap get(String hash) {
		return (hash != null) ? cache.get(hash) : null;
	}

	public static void clear() {
		cache.evictAll();
	}
}
