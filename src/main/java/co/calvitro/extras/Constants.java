package co.calvitro.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Shared HTTP client, image loader and fixed lists of the app.
 */
public class Constants {

	private static final long HTTP_CACHE_SIZE = 20L * 1024 * 1024;
	private static OkHttpClient client;
	private static Picasso picasso;
	private static Transformation roundTransformation;

	/**
	 * Country names indexed by the profile's country number; the same list and order as the
	 * country spinner's array (res/values/arrays.xml country_entries).
	 */
	public static final String[] countriesList = { "Other", "Australia", "Brazil", "Canada", "China", "Egypt",
			"France", "Germany", "India", "Indonesia", "Italy", "Japan", "Mexico", "Nigeria", "Pakistan",
			"Philippines", "Russia", "Saudi Arabia", "South Africa", "Spain", "Turkey", "United Arab Emirates",
			"United Kingdom", "United States" };

	/** Progress of Utils.downloadFile. */
	public interface DownloadListener {
		void downloadStarted();

		void downloadProgress(long total, long downloaded, int percent);

		void downloadError();
	}

	/** The one OkHttp client of the app, with a disk cache in the app's cache folder. */
	public static synchronized OkHttpClient getClient(Context context) {
		if (client == null) {
			client = new OkHttpClient();
			client.setConnectTimeout(15, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
			client.setCache(new Cache(new File(context.getApplicationContext().getCacheDir(), "http"), HTTP_CACHE_SIZE));
		}
		return client;
	}

	/** Picasso loading through the shared client (and so its cache). */
	public static synchronized Picasso getPicasso(Context context) {
		if (picasso == null) {
			picasso = new Picasso.Builder(context.getApplicationContext())
					.downloader(new OkHttpDownloader(getClient(context))).build();
		}
		return picasso;
	}

	/** Crops a bitmap to a centred circle, for avatars. */
	public static synchronized Transformation getTransformation() {
		if (roundTransformation == null) {
			roundTransformation = new Transformation() {
				@Override
				public Bitmap transform(Bitmap source) {
					int size = Math.min(source.getWidth(), source.getHeight());
					Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
							(source.getHeight() - size) / 2, size, size);
					Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
					float r = size / 2f;
					new Canvas(result).drawCircle(r, r, r, paint);
					if (squared != source) squared.recycle();
					source.recycle();
					return result;
				}

				@Override
				public String key() {
					return "round";
				}
			};
		}
		return roundTransformation;
	}

	/** Body of a page fetched with the shared client (call off the main thread); null unless 2xx. */
	public static String getPage(Context context, String url) throws IOException {
		Response response = getClient(context).newCall(new Request.Builder().url(url).build()).execute();
		try {
			return response.isSuccessful() ? response.body().string() : null;
		} finally {
			response.body().close();
		}
	}
}
