package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio71257TrackInfoErrorRunnable implements Runnable {
	
	final Audio71257 this$0;
	
	Audio71257TrackInfoErrorRunnable(final Audio71257 audio71257) {
		super();
		this$0 = audio71257;
	}

    @Override
    public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
