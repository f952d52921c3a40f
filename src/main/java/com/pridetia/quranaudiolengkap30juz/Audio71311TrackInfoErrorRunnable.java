/*
 * Runnable that removes dialog 3 and then shows the unable_to_get_track_info string as a long
 * Toast; the activity's info fields are not touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71311TrackInfoErrorRunnable implements Runnable {
    final Audio71311 activity;

    Audio71311TrackInfoErrorRunnable(Audio71311 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
