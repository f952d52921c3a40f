/*
 * Removes dialog 3 from the Audio71263 owner and shows the unable_to_get_track_info string as a
 * long toast, leaving the owner's task and track-info fields as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71263TrackInfoErrorRunnable implements Runnable {
    final Audio71263 audio;

    Audio71263TrackInfoErrorRunnable(Audio71263 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG);
        toast.show();
    }
}
