/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71211TrackInfoErrorRunnable implements Runnable {
	Audio71211TrackInfoErrorRunnable(Audio71211 audio) {
		this.audio= audio;
	}
	final Audio71211 audio;
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
