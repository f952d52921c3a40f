/*
 * On a failed track-info request, closes Audio71204's dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71204TrackInfoErrorRunnable implements Runnable {
	final Audio71204 outer;

    Audio71204TrackInfoErrorRunnable(Audio71204 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
