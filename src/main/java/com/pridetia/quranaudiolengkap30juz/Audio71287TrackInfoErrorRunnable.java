/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71287TrackInfoErrorRunnable implements Runnable {
    final Audio71287 activity;

    Audio71287TrackInfoErrorRunnable(Audio71287 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
