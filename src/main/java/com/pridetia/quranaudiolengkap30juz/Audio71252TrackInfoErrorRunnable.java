/*
 * Removes dialog 3 on Audio71252 and shows unable_to_get_track_info in a long Toast; no trackInfo
 * field is touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71252TrackInfoErrorRunnable implements Runnable {
	final Audio71252 activity;

	Audio71252TrackInfoErrorRunnable(Audio71252 activity) {
		super();
		this.activity=activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
