/*
 * Removes dialog 3 on Audio71259 and shows unable_to_get_track_info in a long Toast;
 * currentMetadataTask and the track fields stay as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71259TrackInfoErrorRunnable implements Runnable {
    final Audio71259 outer;

    Audio71259TrackInfoErrorRunnable(Audio71259 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
