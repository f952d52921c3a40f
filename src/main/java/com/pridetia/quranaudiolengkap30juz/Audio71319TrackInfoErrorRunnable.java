/*
 * Removes dialog 3 and shows a long toast for a failed lookup. metadataTask, pendingTrack and the
 * trackInfo fields are not touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71319TrackInfoErrorRunnable implements Runnable {

	Audio71319TrackInfoErrorRunnable(Audio71319 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio71319 outer;

}
