/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71293TrackInfoErrorRunnable implements Runnable {

    final Audio71293 outer;

    Audio71293TrackInfoErrorRunnable(Audio71293 outer) {
        this.outer = outer;
    }

    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
        outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
