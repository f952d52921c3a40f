/*
 * Failure step for Audio71258 track info: closes dialog 3 and shows a long toast; infoTask and
 * pendingItem are not cleared here.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71258TrackInfoErrorRunnable implements Runnable {
	final Audio71258 activity;

	Audio71258TrackInfoErrorRunnable(Audio71258 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
