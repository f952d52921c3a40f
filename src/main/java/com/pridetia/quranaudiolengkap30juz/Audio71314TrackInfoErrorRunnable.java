package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71314TrackInfoErrorRunnable implements Runnable {

	final Audio71314 this$0;

	Audio71314TrackInfoErrorRunnable(Audio71314 audio71314) {
		this.this$0 = audio71314;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. The toast replaces the info dialog after dialog 3 is removed.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
