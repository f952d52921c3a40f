/*
 * Removes dialog 3 from Audio71231 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71231TrackInfoErrorRunnable implements Runnable {
    final Audio71231 audio;

    Audio71231TrackInfoErrorRunnable(Audio71231 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
