package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71204TrackInfoErrorRunnable implements Runnable {
	final Audio71204 outer;

    Audio71204TrackInfoErrorRunnable(Audio71204 audio7120419) {
        outer = audio7120419;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    // A duration of 1 equals Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
