/*
 * Lets the user choose an avatar through a single image view: tapping it opens a popup grid of
 * remote avatar images plus camera and gallery buttons. Grid URLs are fetched once in the
 * background and kept in avatarUrls, which the adapter, the grid click handler and the fetch task
 * all share. Camera or gallery images go through a square crop, and the cropped file's path
 * becomes the selection. selectedAvatar holds either a remote URL or a local file path, and
 * getCurrentAvatarUrl returns whichever was set last. Temporary file paths survive fragment
 * recreation through the saved instance state.
 */
package co.calvitro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import co.calvitro.R;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.helpers.FilePathHelper;

import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AvatarPickerFragment extends Fragment {

	/**
	 * Request codes used when launching the gallery picker and the camera; onActivityResult
	 * matches them to decide which image is sent to the cropper.
	 */
	private final static int PICK_IMAGE = 12;
	private final static int TAKE_PICTURE = 11;

	/**
	 * Stays null until a fetch succeeds; while it is null, showAvatarBox starts a new fetch and
	 * the adapter reports zero items.
	 */
	ArrayList<String> avatarUrls = null;

	CustomImageView imageView;
	ProgressBar loadingBar;
	String selectedAvatar;

	/**
	 * Set when the camera is launched and read when its result returns, so it is saved and
	 * restored across recreation.
	 */
	private File tempCameraFile = null;
	/**
	 * Destination of the crop, chosen in toCropper and read when the crop result arrives.
	 */
	File tempCroppedFile;
	GridAdapter avatarAdapter;

	LayoutInflater inflater;
	boolean isPopShowing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so showAvatarBox can inflate the popup layout later, outside this callback.
		this.inflater = inflater;
		// Restores the paths written by onSaveInstanceState; without this, a camera or crop result
		// arriving after recreation would find these files null.
		if (savedInstanceState != null && savedInstanceState.getString("tempCameraFile") != null)
			tempCameraFile = new File(savedInstanceState.getString("tempCameraFile"));
		if (savedInstanceState != null && savedInstanceState.getString("tempCroppedFile") != null)
			tempCroppedFile = new File(savedInstanceState.getString("tempCroppedFile"));
		// The fragment's whole UI is this one view.
		imageView = new CustomImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setImageResource(R.drawable.ic_drawer_single_user_chat);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAvatarBox();
			}
		});
		return imageView;
	}

	private void showAvatarBox() {

		final Context ctx = getActivity();

		// Hides the soft keyboard before the popup opens, using the fragment view's window token.
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		// A new adapter is built for every popup, and the fetch task notifies whichever adapter is
		// current when it finishes.
		avatarAdapter = new GridAdapter(ctx);

		final PopupWindow pop = new PopupWindow(ctx);
		// The popup is four 52dp columns wide; if 52dp converts to 104px and 36dp to 72px, the
		// width is 416px and the height is 416 + 144 = 560px.
		int col_width = Utils.calculateDpToPixel(ctx, 52);
		int num_col = 4;
		pop.setWidth(col_width * num_col);
		pop.setHeight(col_width * num_col + 2 * Utils.calculateDpToPixel(ctx, 36)); // extra room for the buttons

		View avatarBoxView = inflater.inflate(R.layout.avatar_picker_dialog, null);
		GridView grid = (GridView) avatarBoxView.findViewById(R.id.gridView);
		grid.setNumColumns(num_col);
		grid.setAdapter(avatarAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Grid positions map straight into avatarUrls, the same list the adapter displays,
				// so the clicked cell's URL becomes the selection.
				setSelectedAvatar(avatarUrls.get(position));
				pop.dismiss();
			}

		});

		avatarBoxView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Remembers the file the camera writes to, which onActivityResult hands to the
				// cropper for TAKE_PICTURE.
				tempCameraFile = Utils.dispatchTakePictureIntent(getActivity(), TAKE_PICTURE);
			}
		});
		avatarBoxView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().startActivityForResult(Utils.getPickImageIntent(), PICK_IMAGE);
			}
		});

		loadingBar = ((ProgressBar) avatarBoxView.findViewById(R.id.progressBar1));
		// Fetches only when no list is cached; a failed fetch leaves the list null, so the next
		// opening retries.
		if (avatarUrls == null) {
			new GetAvatarsTask().execute();
		} else {
			loadingBar.setVisibility(View.GONE);
		}
		// Clears the image view's tint however the popup closes.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				imageView.setPopshowing(false);
			}
		});

		// A focusable popup takes key and touch focus while it is open.
		pop.setFocusable(true);
		pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rectangle_grey_stroke));
		pop.setContentView(avatarBoxView);
		pop.showAsDropDown(imageView);

		// Turns the tint on, so the image view shows it for as long as the popup stays open.
		imageView.setPopshowing(true);

	}

	public String getCurrentAvatarUrl() {
		return selectedAvatar;
	}

	/**
	 * The value is stored before loading, so getCurrentAvatarUrl reflects it at once while Picasso
	 * shows the placeholder until the image arrives.
	 */
	public void setSelectedAvatar(String selectedAvatarUrl) {
		selectedAvatar = selectedAvatarUrl;
		Constants.getPicasso(getActivity()).load(selectedAvatarUrl)
				.transform(Constants.getTransformation())
				.placeholder(R.drawable.ic_image_image).into(imageView);

	}

	/**
	 * Gallery and camera images are sent to the cropper; only the crop result changes the image
	 * and the selection. Any result without RESULT_OK, or with another request code, changes
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("AvatarPicker", "result in avatar fragment");
		if (requestCode == PICK_IMAGE
				&& resultCode == Activity.RESULT_OK
				&& data.getData() != null) {
			// Resolves the returned URI to a file path; a null path skips cropping.
			String imageFilePath = FilePathHelper.getPath(getActivity(),
					data.getData());
			Utils.log("AvatarPicker", "path:" + imageFilePath);
			if (imageFilePath != null) {
				File to_send = new File(imageFilePath);
				toCropper(to_send);
			}
		} else if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			toCropper(tempCameraFile);
		} else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
			File to_send = tempCroppedFile;
			Log.i("AvatarPicker", "path:" + tempCroppedFile.getAbsolutePath());
			// Decodes the cropped file into the view and stores its absolute path, so the
			// selection becomes a local path rather than a URL.
			imageView.setImageBitmap(BitmapFactory.decodeFile(tempCroppedFile.getAbsolutePath()));
			selectedAvatar = tempCroppedFile.getAbsolutePath();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempCameraFile != null)
			outState.putString("tempCameraFile", tempCameraFile.getAbsolutePath());
		if (tempCroppedFile != null)
			outState.putString("tempCroppedFile", tempCroppedFile.getAbsolutePath());
	}

	/**
	 * Crops the source to a square at most 240 by 240, written to the cache directory under the
	 * source's file name; passing this fragment makes the result arrive in onActivityResult with
	 * Crop.REQUEST_CROP.
	 */
	private void toCropper(File f) {
		tempCroppedFile = new File(getActivity().getCacheDir(), f.getName());
		Crop.of(Uri.fromFile(f), Uri.fromFile(tempCroppedFile)).asSquare().withMaxSize(240, 240)
				.start(getActivity(), this);
	}

	private class GridAdapter extends BaseAdapter {

		/**
		 * Cells are 48dp square with 4dp of padding on every side.
		 */
		int widthPx, heightPx, paddingPx;

		public GridAdapter(Context context) {
			widthPx = heightPx = Utils.calculateDpToPixel(context, 48);
			paddingPx = Utils.calculateDpToPixel(context, 4);
		}

		@Override
		public int getCount() {
			return avatarUrls != null ? avatarUrls.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return avatarUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is, and each call loads the URL for the new position
			// into it.
			View v = convertView;
			if (v == null) {
				ImageView img = new ImageView(getActivity());
				img.setLayoutParams(new AbsListView.LayoutParams(widthPx, heightPx));
				img.setAdjustViewBounds(true);
				img.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				v = img;
			}
			Constants.getPicasso(getActivity()).load(getItem(position))
					.transform(Constants.getTransformation())
					.placeholder(R.drawable.ic_image_image).into((ImageView) v);
			return v;
		}
	}

	private class GetAvatarsTask extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> urls = null;
			try {
				// The request accepts a cached response up to ten days old, so openings within
				// that time can be served from the HTTP client's cache.
				Request req = new Request.Builder().url("http://chat.example/xmpp/avatars.php")
						.cacheControl(new CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build())
						.build();
				// The body is parsed as a JSON array of strings; any exception from the call or
				// the parsing makes the task return null, leaving the cached list untouched.
				JSONArray json = new JSONArray(Constants.getClient(getActivity()).newCall(req).execute().body().string());
				int len = json.length();
				urls = new ArrayList<String>(len);
				for (int i = 0; i < len; i++)
					urls.add(json.getString(i));
			} catch (Exception e) {
				e.printStackTrace();
				urls = null;
			}
			return urls;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background fetch starts.
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<String> urls) {
			if (urls != null) {
				avatarUrls = urls;
				// A selection missing from the fetched list, such as a cropped file path, is
				// inserted at index 0 so it appears first; with the list [a, b] and a selected
				// path p, the grid shows [p, a, b].
				if (selectedAvatar != null && !avatarUrls.contains(selectedAvatar)) {
					// Keep the current selection at the top of the list
					avatarUrls.add(0, selectedAvatar);
				}
				// Refreshes the adapter of the popup that was current when the task finished.
				avatarAdapter.notifyDataSetChanged();
			}
			// The bar is hidden whether or not the fetch succeeded.
			loadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Image view that marks itself with a gray corner triangle and tints itself while the picker
	 * popup is open.
	 */
	class CustomImageView extends ImageView {
		int canvasWidth, canvasHeight;
		Paint trianglePaint;
		Path trianglePath;
		Paint borderPaint;
		boolean isPopShowing = false;

		public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setFocusable(true);
		}

		public CustomImageView(Context context) {
			super(context);
			setFocusable(true);

		}

		public CustomImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setFocusable(true);

		}

		private void init(Canvas canvas) {
			// Paints and triangle are built on the first draw and again whenever the width or
			// height differs from the stored size; both start at zero.
			if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
				trianglePaint = new Paint();
				trianglePaint.setColor(Color.GRAY);
				trianglePaint.setStyle(Paint.Style.FILL);

				borderPaint = new Paint();
				borderPaint.setColor(Color.BLUE);
				borderPaint.setAlpha(100);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(1);

				// small triangle in the bottom-right corner
				trianglePath = new Path();
				// The triangle covers the last quarter of the right and bottom edges; for a 100 by
				// 80 canvas its corners are (100, 60), (100, 80) and (75, 80).
				trianglePath.moveTo(canvasWidth, canvasHeight * 3 / 4);
				trianglePath.lineTo(canvasWidth, canvasHeight);
				trianglePath.lineTo(canvasWidth * 3 / 4, canvasHeight);
				trianglePath.close();
				trianglePath.setFillType(Path.FillType.EVEN_ODD);
			}
		}

		@Override
		public void onDraw(Canvas canvas) {
			// The image is drawn first, so the triangle and tint sit on top of it.
			super.onDraw(canvas);
			init(canvas);
			canvas.drawPath(trianglePath, trianglePaint);
			if (isPopShowing) {
				canvas.drawColor(0x440aa9ff);
			}
		}

		/**
		 * invalidate schedules a redraw, so the tint change shows without waiting for another
		 * reason to draw.
		 */
		public void setPopshowing(boolean status) {
			isPopShowing = status;
			invalidate();
		}
	}

}
