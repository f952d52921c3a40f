/*
 * Failure step for Audio71260 track info: dismisses dialog 3 and shows a long toast instead of
 * dialog 2, and leaves the pending task and item fields as they are.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71260TrackInfoErrorRunnable implements Runnable {

    Audio71260TrackInfoErrorRunnable(Audio71260 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71260 audio;
}
