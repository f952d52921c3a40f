/*
 * Failure step for Audio71262 track info: removes dialog 3, then shows a long toast; trackInfoTask
 * and trackInfoItem are left unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71262TrackInfoErrorRunnable implements Runnable {
    final Audio71262 activity;

    Audio71262TrackInfoErrorRunnable(Audio71262 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
