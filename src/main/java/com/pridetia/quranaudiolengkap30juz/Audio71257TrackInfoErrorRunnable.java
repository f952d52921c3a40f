/*
 * Removes dialog 3 on Audio71257 and shows unable_to_get_track_info in a long Toast; the trackInfo
 * fields and the pending state are not changed.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71257TrackInfoErrorRunnable implements Runnable {
	
	final Audio71257 activity;
	
	Audio71257TrackInfoErrorRunnable(final Audio71257 activity) {
		super();
		this.activity = activity;
	}

    @Override
    public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
