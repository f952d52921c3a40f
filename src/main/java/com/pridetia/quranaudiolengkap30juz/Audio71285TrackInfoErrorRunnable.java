package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71285TrackInfoErrorRunnable
	implements Runnable 
{

	final Audio71285
		this$0;

	@Override
	public final void run() {
		// Closes dialog 3 first, then reports the failure.
		this$0
			.removeDialog
			(
				3
			);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast
			.makeText
			(
				this$0,
				R.string.unable_to_get_track_info,
				1
			)
		.show();
	}

	Audio71285TrackInfoErrorRunnable(Audio71285 Audio71285) {
		this$0 = Audio71285;
	}
}
