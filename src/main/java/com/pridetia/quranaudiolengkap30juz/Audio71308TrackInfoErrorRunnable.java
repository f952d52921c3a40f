/*
 * Runnable that removes dialog 3 and then shows the unable_to_get_track_info string in a long
 * Toast; no track info field is written.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71308TrackInfoErrorRunnable implements Runnable {
    final Audio71308 activity;

    Audio71308TrackInfoErrorRunnable(Audio71308 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
