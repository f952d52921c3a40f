/*
 * After a failed lookup, discards dialog 3 and shows a long toast without changing any track-info
 * field or opening dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71217TrackInfoErrorRunnable implements Runnable {
	
	final Audio71217 activity;
	Audio71217TrackInfoErrorRunnable(Audio71217 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
