package com.melsalix.encodelib;

import java.util.Arrays;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding), used by HIPEncoder for file names.
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final int[] VALUES = new int[128];

	static {
		Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = i;
		}
	}

	/**
	 * Encodes bytes; with lineSeparator a "\r\n" follows every 76 characters (not the last line).
	 */
	public static String encodeToString(byte[] data, boolean lineSeparator) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4 + 2);
		int line = 0;
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) b |= data[i + 2] & 0xff;
			if (lineSeparator && line == 76) {
				sb.append("\r\n");
				line = 0;
			}
			sb.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
			sb.append(i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[b & 63] : '=');
			line += 4;
		}
		return sb.toString();
	}

	/**
	 * Decodes Base64 text, skipping characters outside the alphabet (line breaks, spaces) and
	 * stopping at the padding.
	 */
	public static byte[] decodeFast(String s) {
		byte[] out = new byte[s.length() * 3 / 4 + 3];
		int n = 0, bits = 0, count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') break;
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0) continue;
			bits = (bits << 6) | v;
			if (++count == 4) {
				out[n++] = (byte) (bits >> 16);
				out[n++] = (byte) (bits >> 8);
				out[n++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 2) {
			out[n++] = (byte) (bits >> 4);
		} else if (count == 3) {
			out[n++] = (byte) (bits >> 10);
			out[n++] = (byte) (bits >> 2);
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
