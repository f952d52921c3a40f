/*
 * Failure runnable: closes dialog 3 and shows a long toast. Toast.makeText needs a Looper thread,
 * so post this to the UI thread.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71250TrackInfoErrorRunnable implements Runnable {
    final Audio71250 activity;

    Audio71250TrackInfoErrorRunnable(Audio71250 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
