package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio71278TrackInfoErrorRunnable implements Runnable {
	final Audio71278 outer;

	Audio71278TrackInfoErrorRunnable(Audio71278 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
