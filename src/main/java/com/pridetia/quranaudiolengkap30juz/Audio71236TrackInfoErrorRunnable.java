/*
 * Closes dialog 3 on Audio71236 and shows a long toast with unable_to_get_track_info; no info
 * field, task or flag is changed here.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71236TrackInfoErrorRunnable implements Runnable {
    final Audio71236 activity;

    Audio71236TrackInfoErrorRunnable(Audio71236 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
