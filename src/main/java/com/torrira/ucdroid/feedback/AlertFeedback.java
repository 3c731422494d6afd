/*
 * Plays an alert beep and/or a vibration, rate-limited so that playFeedback accepts at most one
 * call per three-second window. playFeedback reads the sound and vibration preferences and passes
 * on to playBeep and vibrate, each of which can also be called directly. playBeep keeps at most
 * one MediaPlayer alive, guarded by lock, and the completion listener releases and clears it so
 * the next beep can start. The public methods lock on the class, while the listener locks only on
 * lock.
 */
package com.torrira.ucdroid.feedback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.ucapp.ui.modal.RingtonePreferences;

public class AlertFeedback {

	/**
	 * Holds the earliest time in milliseconds at which playFeedback will accept its next call, not
	 * the time of the last play.
	 */
	private static long lastPlayTime;
	private static MediaPlayer mediaPlayer;
	private static final Object lock = new Object();

	public synchronized static void playFeedback(Context context) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		// ignore calls within 3 seconds of the last accepted one
		long curTime = System.currentTimeMillis();
		// Example: a call at 10,000 sets the limit to 13,000, a call at 12,500 returns here, and a
		// call at exactly 13,000 is accepted because the test is strictly less-than.
		if (curTime < lastPlayTime)
			return;
		lastPlayTime = curTime + 3000;

		boolean feedbackSound = RingtonePreferences
				.isRingtoneSoundEnabled(context);
		boolean feedbackVibrator = RingtonePreferences
				.isRingtoneVibratorEnabled(context);
		if (feedbackSound)
			playBeep(context, 100);
		if (feedbackVibrator)
			vibrate(context);
	}

	public synchronized static void playBeep(Context context, int tone) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		// A zero or negative tone plays nothing and creates no player.
		if (tone <= 0)
			return;

		synchronized (lock) {
			// While a beep is still playing, a new request returns silently instead of overlapping
			// it.
			if (mediaPlayer != null) {
				return;
			}

			// The tone is a percentage of full volume: the 100 passed by playFeedback gives 1.0f.
			float volume = (float) tone / 100;

			mediaPlayer = MediaPlayer.create(context, R.raw.beep_01_stereo);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.seekTo(0);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.start();
		}

	}

	public synchronized static void vibrate(Context context) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		// Vibrates for 300 milliseconds.
		vibrator.vibrate(300);

	}

	private static final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized (lock) {

				if (mediaPlayer == null) {
					return;
				}

				// Releasing and nulling under lock is what lets playBeep create the next player.
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	};

}
