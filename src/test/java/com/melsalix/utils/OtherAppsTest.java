package com.melsalix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.calvitro.AppTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The other-apps page is fetched, cached and shown. */
public class OtherAppsTest extends AppTestBase {

	@Test
	public void showsTheMakersOtherAppsButNotTheAskingOne() throws Exception {
		String pkg = newName("com.example.other");
		CheckUpdateTest.post("http://apps.example/index.php", "package=" + pkg + "&name=" + enc("Other app"));
		OtherApps a = Robolectric.buildActivity(OtherApps.class, new Intent().putExtra("from", "co.calvitro")).setup().get();
		WebView w = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		File cache = new File(a.getCacheDir(), "otherapps.html");
		waitFor("page shown", () -> Uri.fromFile(cache).toString().equals(shadowOf(w).getLastLoadedUrl()));
		String page = new String(Files.readAllBytes(cache.toPath()), "UTF-8");
		assertTrue(page.contains("market://details?id=" + pkg));
		assertFalse(page.contains("id=co.calvitro\""));
	}
}
