/*
 * Runs when track info could not be fetched: it closes dialog 3 and shows a long toast, using the
 * activity for both the dialogs and the toast context.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71285TrackInfoErrorRunnable
	implements Runnable 
{

	final Audio71285
		activity;

	@Override
	public final void run() {
		// Closes dialog 3 first, then reports the failure.
		activity
			.removeDialog
			(
				3
			);
		Toast
			.makeText
			(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			)
		.show();
	}

	Audio71285TrackInfoErrorRunnable(Audio71285 activity) {
		this.activity = activity;
	}
}
