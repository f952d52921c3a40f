package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71270TrackInfoErrorRunnable
	implements Runnable {

	Audio71270TrackInfoErrorRunnable(Audio71270 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio71270 this$0;
}
