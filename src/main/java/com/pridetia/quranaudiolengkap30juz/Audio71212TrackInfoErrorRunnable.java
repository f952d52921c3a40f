/*
 * Reports a failed track info fetch. The owner's dialog 3 is closed first, then a long toast with
 * the unable_to_get_track_info text is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71212TrackInfoErrorRunnable implements Runnable {

    final Audio71212 activity;

    Audio71212TrackInfoErrorRunnable(Audio71212 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
