package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/** 
 * Closes the progress dialog and tells the user that the track info
 * could not be loaded.
 */
final class Audio71283TrackInfoErrorRunnable implements Runnable {
	final Audio71283 audio;

	Audio71283TrackInfoErrorRunnable(Audio71283 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// No track info fields change, so earlier values remain.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
