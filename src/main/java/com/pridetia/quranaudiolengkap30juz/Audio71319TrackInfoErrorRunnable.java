package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71319TrackInfoErrorRunnable implements Runnable {

	Audio71319TrackInfoErrorRunnable(Audio71319 audio71319) {
		super();
		outer = audio71319;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio71319 outer;

}
