/*
 * On a failed lookup, discards dialog 3 and shows a long toast; currentTask, pendingItem and the
 * track-info fields keep their values.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71221TrackInfoErrorRunnable implements Runnable {
    final Audio71221 activity;

    Audio71221TrackInfoErrorRunnable(Audio71221 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
