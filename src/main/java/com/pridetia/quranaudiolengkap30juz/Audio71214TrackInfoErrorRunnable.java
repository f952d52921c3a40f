/*
 * Runs when the track info fetch fails. It closes the owner's dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71214TrackInfoErrorRunnable implements Runnable {
    final Audio71214 audio;

    Audio71214TrackInfoErrorRunnable(Audio71214 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
