/*
 * Encodes file names into Base64 text ending in a "~" marker and decodes them back, with an
 * extension remap for names that lack the marker. Sort orders File arrays by decoded name,
 * last-modified time or length, and sort() picks a helper from one of six int constants. Name
 * sorting goes through decodeName, so encoded files sort by their readable names. Every helper
 * sorts the caller's array in place and returns that same array.
 */
package com.melsalix.encodelib;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class HIPEncoder {
	/**
	 * Maps a stored extension back to a display extension; keys keep the leading dot because
	 * decodeNameOld looks up the substring that starts at the last dot.
	 */
	static HashMap<String, String> reverseSwappedNames = new HashMap<String, String>();
	
	static {
		reverseSwappedNames.put(".bin", ".jpeg");
		// Same key as the line above, so this value replaces ".jpeg" and ".bin" decodes to ".jpg".
		reverseSwappedNames.put(".bin", ".jpg");
		reverseSwappedNames.put(".dll", ".png");
		reverseSwappedNames.put(".dat", ".gif");
		reverseSwappedNames.put(".bmp", ".cue");
	}

	/**
	 * Marks a name as encoded; decodeName and decodeNameNewOnly only check whether the name ends
	 * with it.
	 */
	static String filepad = "~";
	
	public static String decodeName(String filename) {
		if(filename.endsWith(filepad)) {
			// Drops the one trailing marker character before decoding; the bytes become a String
			// in the platform default charset, the same one getBytes() uses in encodeName.
			return new String(Base64.decodeFast(filename.substring(0, filename.length() - 1)));
		} else {
			return decodeNameOld(filename);
		}
	}
	
	private static String decodeNameOld(String filename) {
		String ret[] = new String[2];
		int dot = filename.lastIndexOf(".");
		// dot > 1 needs at least two characters before the last dot, so "ab.bin" becomes "ab.jpg"
		// while "a.bin", ".bin" or a name with no dot comes back unchanged.
		if(dot > 1) {
			ret[0] = filename.substring(0, dot);
			ret[1] = filename.substring(dot);
			if(reverseSwappedNames.containsKey(ret[1])) {
				filename = ret[0] + reverseSwappedNames.get(ret[1]);
			}
		}

		return filename;
	}
	
	public static String encodeName(String filename) {
		return Base64.encodeToString(filename.getBytes(), false) + filepad; 
	}
	
	/**
	 * Like decodeName but without the extension remap: an unmarked name is returned exactly as
	 * given.
	 */
	public static String decodeNameNewOnly(String filename) {
		if(filename.endsWith(filepad)) {
			return new String(Base64.decodeFast(filename.substring(0, filename.length() - 1)));
		} else {
			return filename;
		}
	}
	
    public static class Sort {
    	public static final int SORT_NAME_ASC  = 0;
    	public static final int SORT_NAME_DESC = 1;
		public static final int SORT_DATE_ASC  = 2;
		public static final int SORT_DATE_DESC = 3;
		public static final int SORT_SIZE_ASC  = 4;
		public static final int SORT_SIZE_DESC = 5;
    	
		static File[] sortFileByDateDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					// Newest first: comparing o2's time to o1's reverses the natural order.
					Long l2 = Long.valueOf(o2.lastModified());
					Long l1 = Long.valueOf(o1.lastModified());
					
					return l2.compareTo(l1);
				}
			});
			
			return files;
		}		
		
		static File[] sortFileByDateAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					// Oldest first; despite the names, l2 holds o1's time, so this compares o1 to
					// o2.
					Long l2 = Long.valueOf(o1.lastModified());
					Long l1 = Long.valueOf(o2.lastModified());
					
					return l2.compareTo(l1);
				} 
			});
			
			return files;
		}
		
		static File[] sortFileBySizeAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					Long l2 = Long.valueOf(o1.length());
					Long l1 = Long.valueOf(o2.length());
					
					return l2.compareTo(l1);
				}
			});
			
			return files;
		}		
		
		static File[] sortFileBySizeDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					Long l2 = Long.valueOf(o2.length());
					Long l1 = Long.valueOf(o1.length());
					
					return l2.compareTo(l1); 
				}
			});
			
			return files;
		}		
		
		static File[] sortFileByNameAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File object1, File object2) {
					// Both names are decoded on every comparison, and case is ignored, so "b.txt"
					// and "B.txt" compare equal.
					String name1 = HIPEncoder.decodeName(object1.getName());
					String name2 = HIPEncoder.decodeName(object2.getName());
					
					return name1.compareToIgnoreCase(name2);
				}
			});
			
			return files;
		}
		
		static File[] sortFileByNameDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File object1, File object2) {
					String name1 = HIPEncoder.decodeName(object1.getName());
					String name2 = HIPEncoder.decodeName(object2.getName());
					
					return name2.compareToIgnoreCase(name1);
				}
			});
			
			return files;
		}
		public static File [] sort(File[] f, int sortOrder) {
			File []file;
			switch(sortOrder) {	
				case SORT_DATE_ASC:
					file = sortFileByDateAsc(f);
					break;
				case SORT_DATE_DESC:
					file = sortFileByDateDesc(f);
					break;
				case SORT_NAME_ASC:
				// Any unknown order value falls through to name ascending.
				default:
					file = sortFileByNameAsc(f);
					break;
				case SORT_NAME_DESC:
					file = sortFileByNameDesc(f);
					break;
				case SORT_SIZE_ASC:
					file = sortFileBySizeAsc(f);
					break;
				case SORT_SIZE_DESC:
					file = sortFileBySizeDesc(f);
					break;
			}
			
			return file;
		}
    }
}
