/*
 * Loads two short sounds into a SoundPool of at most two streams and plays them on request, unless
 * the player is paused or PrefManager's super-silent flag is set. The owning screen calls onPause
 * and onResume to stop and restart playback, and release frees the pool, after which play does
 * nothing.
 */
package co.calvitro.extras;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import co.calvitro.R;
import co.calvitro.database.PrefManager;

/**
 * Short sounds of the chat screen: a new message came in, a message was sent. Super-silent mode
 * (kept in PrefManager) mutes them, and notification sounds too.
 */
public class SoundPoolPlayer {

	private final PrefManager prefs;
	private SoundPool pool;
	private final int newMessageId;
	private final int messageSentId;
	private boolean paused;

	@SuppressWarnings("deprecation")
	public SoundPoolPlayer(Context context) {
		prefs = PrefManager.getInstance(context);
		// Lollipop and later build the pool with audio attributes; older versions use the
		// deprecated constructor on the notification stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
		} else {
			pool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		}
		newMessageId = pool.load(context, R.raw.new_message, 1);
		messageSentId = pool.load(context, R.raw.message_sent, 1);
	}

	/**
	 * Synchronized like onPause, onResume and release, so a play cannot use the pool while another
	 * thread releases it.
	 */
	private synchronized void play(int soundId) {
		if (pool != null && !paused && !isSuperSilent()) {
			pool.play(soundId, 1f, 1f, 1, 0, 1f);
		}
	}

	public void playNewMessage() {
		play(newMessageId);
	}

	public void playMessageSent() {
		play(messageSentId);
	}

	public boolean isSuperSilent() {
		return prefs.isSuperSilent();
	}

	public void enableSuperSilence() {
		prefs.setSilence(true);
	}

	public void disableSuperSilence() {
		prefs.setSilence(false);
	}

	public synchronized void onPause() {
		paused = true;
		if (pool != null) pool.autoPause();
	}

	public synchronized void onResume() {
		paused = false;
		if (pool != null) pool.autoResume();
	}

	public synchronized void release() {
		if (pool != null) {
			pool.release();
			pool = null;
		}
	}
}
