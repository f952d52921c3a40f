/*
 * Reports a failed track-info lookup by discarding dialog 3 and showing a long toast; no
 * track-info field is touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71215TrackInfoErrorRunnable implements Runnable {
	final Audio71215 owner;

	Audio71215TrackInfoErrorRunnable(Audio71215 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
