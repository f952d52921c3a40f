/*
 * Reports a failed track-info lookup: it removes dialog 3 from the Audio71223 activity and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71223TrackInfoErrorRunnable implements Runnable {
    final Audio71223 activity;

    Audio71223TrackInfoErrorRunnable(Audio71223 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
