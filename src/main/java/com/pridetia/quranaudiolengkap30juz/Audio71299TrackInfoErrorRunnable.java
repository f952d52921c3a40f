package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71299TrackInfoErrorRunnable
		implements Runnable {
	final Audio71299 audio;

	Audio71299TrackInfoErrorRunnable(Audio71299 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
