/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the toast's context.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71273TrackInfoErrorRunnable implements Runnable {
    final Audio71273   activity;

    @Override
    final public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio71273TrackInfoErrorRunnable(final Audio71273 activity) {
        this.activity = activity;
    }
}
