package com.smartanuj.imageutils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Media type of a file, by its extension. Audio types are numbered 1-20, video 21-30, images
 * 31-40 (GIF is 32) and documents and archives from 41.
 */
public class MediaFile {

	public static class MediaFileType {
		public final int fileType;
		public final String mimeType;

		MediaFileType(int fileType, String mimeType) {
			this.fileType = fileType;
			this.mimeType = mimeType;
		}
	}

	private static final int FIRST_AUDIO = 1, LAST_AUDIO = 20, FIRST_VIDEO = 21, LAST_VIDEO = 30,
			FIRST_IMAGE = 31, LAST_IMAGE = 40;
	private static final HashMap<String, MediaFileType> TYPES = new HashMap<>();

	private static void add(String extension, int fileType, String mimeType) {
		TYPES.put(extension, new MediaFileType(fileType, mimeType));
	}

	static {
		add("MP3", 1, "audio/mpeg");
		add("M4A", 2, "audio/mp4");
		add("AAC", 2, "audio/aac");
		add("WAV", 3, "audio/x-wav");
		add("AMR", 4, "audio/amr");
		add("AWB", 5, "audio/amr-wb");
		add("WMA", 6, "audio/x-ms-wma");
		add("OGG", 7, "audio/ogg");
		add("OGA", 7, "audio/ogg");
		add("MID", 11, "audio/midi");
		add("MIDI", 11, "audio/midi");
		add("FLAC", 10, "audio/flac");
		add("MPEG", 21, "video/mpeg");
		add("MPG", 21, "video/mpeg");
		add("MP4", 21, "video/mp4");
		add("M4V", 22, "video/mp4");
		add("3GP", 23, "video/3gpp");
		add("3GPP", 23, "video/3gpp");
		add("3G2", 24, "video/3gpp2");
		add("3GPP2", 24, "video/3gpp2");
		add("MKV", 27, "video/x-matroska");
		add("WEBM", 28, "video/webm");
		add("WMV", 25, "video/x-ms-wmv");
		add("ASF", 26, "video/x-ms-asf");
		add("AVI", 29, "video/avi");
		add("MOV", 30, "video/quicktime");
		add("JPG", 31, "image/jpeg");
		add("JPEG", 31, "image/jpeg");
		add("GIF", 32, "image/gif");
		add("PNG", 33, "image/png");
		add("BMP", 34, "image/x-ms-bmp");
		add("WBMP", 35, "image/vnd.wap.wbmp");
		add("WEBP", 36, "image/webp");
		add("TXT", 41, "text/plain");
		add("HTM", 42, "text/html");
		add("HTML", 42, "text/html");
		add("PDF", 43, "application/pdf");
		add("XML", 44, "text/xml");
		add("DOC", 45, "application/msword");
		add("DOCX", 46, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		add("XLS", 47, "application/vnd.ms-excel");
		add("XLSX", 48, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		add("PPT", 49, "application/vnd.ms-powerpoint");
		add("PPTX", 50, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		add("ZIP", 51, "application/zip");
	}

	/** The type of a file by its name's extension; null when unknown. */
	public static MediaFileType getFileType(String path) {
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) return null;
		return TYPES.get(path.substring(dot + 1).toUpperCase(Locale.ROOT));
	}

	public static boolean isAudioFileType(int fileType) {
		return fileType >= FIRST_AUDIO && fileType <= LAST_AUDIO;
	}

	public static boolean isVideoFileType(int fileType) {
		return fileType >= FIRST_VIDEO && fileType <= LAST_VIDEO;
	}

	public static boolean isImageFileType(int fileType) {
		return fileType >= FIRST_IMAGE && fileType <= LAST_IMAGE;
	}
}
