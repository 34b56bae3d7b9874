/*
 * Full-screen player for a file path passed as the "path" intent extra, laid out in code as a
 * black RelativeLayout holding a centered VideoView with media controls. Playback errors show a
 * dialog whose only button closes the screen. onPause saves the position and pauses; onResume
 * seeks back to it and resumes, and failures in either are ignored.
 */
package co.calvitro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import co.calvitro.extras.BaseActivity;

public class VideoPlayer extends BaseActivity {

	VideoView video;
	/**
	 * Playback position in milliseconds saved by onPause and restored by onResume; 0 until the
	 * first pause.
	 */
	int curr;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// prevent sleep
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String path = getIntent().getStringExtra("path");
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rl.setBackgroundColor(0xff000000);

		video = new VideoView(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		video.setLayoutParams(params);

		video.setVideoPath(path);
		MediaController m = new MediaController(this);
		m.setAnchorView(video);
		video.setMediaController(m);
		try {
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			video.requestFocus();
			video.start();
			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					showError();
					// Returning true marks the error as handled, so VideoView shows no dialog of
					// its own next to showError.
					return true;
				}
			});

		} catch (Exception e) {
			// Closes the screen before any content view is set if starting playback throws.
			finish();
			return;
		}
		rl.addView(video);
		setContentView(rl);
	}

	private void showError() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle("Cannot play Video");
		d.setMessage("Sorry, this video cannot be played");

		d.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		d.create().show();

	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			if (video != null && video.canPause()) {
				// Saved before pausing so onResume can seek back to the same point.
				curr = video.getCurrentPosition();
				video.pause();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// If the video cannot seek forward, neither the seek nor the resume happens.
			if (video != null && video.canSeekForward()) {
				video.seekTo(curr);
				video.resume();
			}
		} catch (Exception e) {
		}
	}

}
