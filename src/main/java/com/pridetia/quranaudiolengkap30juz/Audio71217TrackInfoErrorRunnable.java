package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71217TrackInfoErrorRunnable implements Runnable {
	
	final Audio71217 this$0;
	Audio71217TrackInfoErrorRunnable(Audio71217 audio71217activity) {
		this$0 = audio71217activity;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
