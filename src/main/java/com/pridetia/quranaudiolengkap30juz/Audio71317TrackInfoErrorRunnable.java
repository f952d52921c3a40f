/*
 * Removes dialog 3 from Audio71317 and shows a long toast with unable_to_get_track_info.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71317TrackInfoErrorRunnable implements Runnable {
    final Audio71317 outer;

    Audio71317TrackInfoErrorRunnable(Audio71317 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
