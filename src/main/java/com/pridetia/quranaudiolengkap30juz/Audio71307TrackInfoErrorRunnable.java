/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long Toast
 * over the activity; no info fields change.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71307TrackInfoErrorRunnable implements Runnable {
    final Audio71307 activity;

    Audio71307TrackInfoErrorRunnable(Audio71307 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
