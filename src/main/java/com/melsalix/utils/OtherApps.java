/*
 * Shows a web page listing other apps, drawn first from a cached copy in the cache directory or,
 * failing that, from a bundled asset. onCreate then starts AsyncLoader, which downloads the page
 * from url in the background, overwrites the cache file when the response is long enough, and
 * reloads the WebView from that file. The chrome client forwards load progress and the page icon
 * to the window's progress bar and right-hand icon.
 */
package com.melsalix.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class OtherApps extends Activity {

	private WebView w;
	private String url   = "http://apps.example/index.php?app=";
	private String path  = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_PROGRESS);
		setTitle("Our other awesome apps");
		
		path = this.getCacheDir()+"/otherapps.html";
		w = new WebView(this);
        w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        w.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        w.setWebChromeClient(new MyChromeClient());
        // show the cached page if there is one, else the bundled asset
        File f = new File(path);
        if(f == null || !f.exists() || !f.canRead() || f.length() <= 0) {
        	w.loadUrl("file:///android_asset/otherapps.html");
        } else {
        	w.loadUrl(Uri.fromFile(f).toString());
        }
        setContentView(w);
        
        // The optional "from" extra is appended, unencoded, to the end of url before the download
        // starts.
        String fromApp = this.getIntent().getStringExtra("from");
        if(fromApp != null) {
        	url = url.concat(fromApp);
        }
        
        Log.i("OtherApps", url);
        new AsyncLoader().execute();
	}
	
	private class MyChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
		
		@Override
        public void onProgressChanged(WebView view, int progress)
        {
	        // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 50
	        // becomes 5000.
	        OtherApps.this.setProgress(progress * 100);
	    }
		
	    @Override
	    public void onReceivedIcon(WebView view, Bitmap icon)
	    {
	    	Drawable d = new BitmapDrawable(icon);
	    	OtherApps.this.setFeatureDrawable(Window.FEATURE_RIGHT_ICON, d);
	    }
	}	
	
	
	private class AsyncLoader extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String s = null;

			try {
				InputStream in = new URL(url).openStream();
				InputStreamReader is = new InputStreamReader(in);
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(is);
				String read = br.readLine();

				// Lines are joined without newline characters, so the cached HTML is stored as one
				// line.
				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
				br.close();

				s = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return s;
		}

		@Override
		protected void onPostExecute(String pa) {
			try {
				// Responses of 10 characters or fewer are not written, leaving any earlier cache
				// file in place.
				if(pa != null && pa.length() > 10) {
					writeStringAsFile(pa, path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reloads from the cache file even when the download failed, as long as an earlier
			// copy exists.
			File f = new File(path);
			if(f != null && f.exists() && f.canRead() && f.length() > 0) {
				w.loadUrl(Uri.fromFile(f).toString());
			}
		}
		

		private void writeStringAsFile(final String str, String filePath) throws IOException {
			BufferedWriter out  = new BufferedWriter(new FileWriter(filePath));
			out.write(str);
			out.close();
		}
	}
}
