/*
 * Checks the avatar chooser on the registration screen. openPicker() builds
 * LoginOrRegisterActivity and taps the avatar to open a popup. The avatar is then picked from the
 * server's grid, or from a local image that must go through CropImageActivity with a square
 * 240-pixel limit. registerAndGetProfile() completes the registration and reads back the stored
 * profile, showing that the chosen avatar went with it. A last test recreates the screen while the
 * camera is in front and checks that the photo still reaches the cropper.
 */
package co.calvitro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import co.calvitro.AppTestBase;
import co.calvitro.LoginOrRegisterActivity;
import co.calvitro.R;
import co.calvitro.SplashActivity;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The avatar comes from the server's list or from a local image cropped square, and goes with the registration. */
public class AvatarPickerFragmentTest extends AppTestBase {

	/**
	 * Set by openPicker() and read by registerAndGetProfile(), so openPicker() must run first in
	 * each test that uses both.
	 */
	private LoginOrRegisterActivity a;
	private AvatarPickerFragment picker;

	private PopupWindow openPicker() {
		a = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		picker = (AvatarPickerFragment) a.getSupportFragmentManager().findFragmentById(R.id.user_avatar);
		picker.getView().performClick();
		// The picker shows its choices in a popup window rather than a dialog, so the latest popup
		// is the one just opened.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop;
	}

	private JSONObject registerAndGetProfile() throws Exception {
		String user = newName("av");
		while (shadowOf(a).getNextStartedActivity() != null) ; // the picker's own
		((EditText) a.findViewById(R.id.editText1)).setText(user);
		((EditText) a.findViewById(R.id.editText2)).setText("pw");
		// Pressing the register button sends the name, password and current avatar; success opens
		// SplashActivity.
		a.findViewById(R.id.button1).performClick();
		waitFor("registered", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		return new JSONObject(get("http://chat.example/xmpp/profile.php?username=" + user));
	}

	@Test
	public void picksAvatarFromServerList() throws Exception {
		PopupWindow pop = openPicker();
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.gridView);
		// The grid fills after the server's avatar list arrives, and that list holds 12 entries.
		waitFor("avatar list", () -> grid.getAdapter().getCount() == 12);
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		// Tapping index 3 selects the avatar whose URL ends in 4.png.
		String url = "http://chat.example/xmpp/avatars/4.png";
		assertEquals(url, picker.getCurrentAvatarUrl());
		assertFalse(pop.isShowing());
		// The server keeps exactly the URL the picker chose.
		assertEquals(url, registerAndGetProfile().getString("avatar"));
	}

	@Test
	public void localImageIsCroppedSquareAndUploaded() throws Exception {
		PopupWindow pop = openPicker();
		File photo = new File(app.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The 400 by 300 source image is deliberately not square, so cropping is needed.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This popup button asks for a local image; the returned URI stands for the gallery's
		// answer.
		pop.getContentView().findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Uri.fromFile(photo), crop.getData());
		// Aspect 1:1 and max_x 240 make the crop square and at most 240 pixels wide.
		assertEquals(1, crop.getIntExtra("aspect_x", 0));
		assertEquals(1, crop.getIntExtra("aspect_y", 0));
		assertEquals(240, crop.getIntExtra("max_x", 0));
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File cropped = new File(output.getPath());
		// The cropped copy goes to the cache directory under the source file's name.
		assertEquals(new File(a.getCacheDir(), "photo.png"), cropped);

		// what the crop screen leaves: a square image at the output
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		// After cropping, the avatar is the local file path rather than a server URL.
		assertEquals(cropped.getAbsolutePath(), picker.getCurrentAvatarUrl());
		// The avatar view shows the cropped 240-pixel bitmap.
		assertEquals(240, ((BitmapDrawable) ((ImageView) picker.getView()).getDrawable()).getBitmap().getWidth());

		JSONObject profile = registerAndGetProfile();
		HttpURLConnection c = (HttpURLConnection) new URL(profile.getString("avatar")).openConnection();
		// The uploaded avatar on the server is byte for byte the same size as the cropped file.
		assertEquals(cropped.length(), c.getContentLengthLong());
	}

	/** The screen is recreated while the camera app is in front; the photo still goes to the cropper. */
	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsCropped() throws Exception {
		installCamera();
		ActivityController<LoginOrRegisterActivity> screen = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup();
		AvatarPickerFragment before = (AvatarPickerFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.user_avatar);
		before.getView().performClick();
		// This button starts the camera with an output URI, where the photo is written.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button).performClick();
		IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
		Uri shot = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(app).getLatestPopupWindow().dismiss(); // its window goes with the old screen
		screen.recreate();
		// Result data is null, as a camera writing to EXTRA_OUTPUT may return, so the new screen
		// can only find the photo if the output URI survived recreation.
		screen.get().onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		// The cropper receives the very URI the camera wrote to.
		assertEquals(shot, crop.getData());
	}
}
