package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71215TrackInfoErrorRunnable implements Runnable {
	final Audio71215 owner;

	Audio71215TrackInfoErrorRunnable(Audio71215 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed before the toast; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
