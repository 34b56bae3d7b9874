/*
 * Checks HIPEncoder's file name coding: encoded names carry one trailing ~ and decode back
 * exactly, while unpadded names are kept by decodeNameNewOnly and only have certain swapped
 * extensions restored by decodeName.
 */
package com.melsalix.encodelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.calvitro.AppTestBase;

import java.util.Arrays;

import org.junit.Test;

public class HIPEncoderTest extends AppTestBase {

	/** Encoded names end with the pad and decode back exactly, by both decoders. */
	@Test
	public void encodedNamesDecodeBack() {
		// The names cover one to three characters, spaces, symbols, a leading dot, several dots
		// and a name that already ends in ~.
		for (String name : Arrays.asList("a", "ab", "abc", "holiday pic.jpg", "My Song (live) #2.mp3", ".hidden", "x.tar.gz~")) {
			String enc = HIPEncoder.encodeName(name);
			assertTrue(enc, enc.endsWith("~"));
			// The ~ appears only as the last character, even for the name that itself ends in ~.
			assertFalse(enc, enc.substring(0, enc.length() - 1).contains("~"));
			assertEquals(name, HIPEncoder.decodeName(enc));
			assertEquals(name, HIPEncoder.decodeNameNewOnly(enc));
		}
	}

	/** Names without the pad: decodeNameNewOnly keeps them, decodeName restores old swapped extensions only. */
	@Test
	public void unpaddedNamesAndOldSwappedExtensions() {
		assertEquals("photo.dll", HIPEncoder.decodeNameNewOnly("photo.dll"));
		// Without the pad, decodeName maps .dll, .dat and .bin back to image extensions and leaves
		// every other name as it is, including a name that only contains .bin and one with no dot.
		assertEquals("photo.png", HIPEncoder.decodeName("photo.dll"));
		assertEquals("anim.gif", HIPEncoder.decodeName("anim.dat"));
		assertEquals("shot.jpg", HIPEncoder.decodeName("shot.bin"));
		assertEquals("notes.txt", HIPEncoder.decodeName("notes.txt"));
		assertEquals("archive.bin.zip", HIPEncoder.decodeName("archive.bin.zip"));
		assertEquals("nodot", HIPEncoder.decodeName("nodot"));
	}
}
