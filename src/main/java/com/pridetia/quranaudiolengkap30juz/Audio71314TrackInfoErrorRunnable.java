package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71314TrackInfoErrorRunnable implements Runnable {

	final Audio71314 activity;

	Audio71314TrackInfoErrorRunnable(Audio71314 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The toast replaces the info dialog after dialog 3 is removed.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
