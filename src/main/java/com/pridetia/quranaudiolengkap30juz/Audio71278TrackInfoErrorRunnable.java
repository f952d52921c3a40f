/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71278TrackInfoErrorRunnable implements Runnable {
	final Audio71278 outer;

	Audio71278TrackInfoErrorRunnable(Audio71278 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
