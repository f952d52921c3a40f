/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on the activity, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71227TrackInfoErrorRunnable implements Runnable {
    
    Audio71227TrackInfoErrorRunnable(Audio71227 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71227 audio;
}
