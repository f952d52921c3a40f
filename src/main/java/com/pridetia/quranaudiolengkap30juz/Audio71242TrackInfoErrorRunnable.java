/*
 * Failure path for Audio71242: removes dialog 3 and shows a long toast, leaving metadataTask,
 * pendingItem and the info fields unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71242TrackInfoErrorRunnable implements Runnable {

    final Audio71242 audio;

    Audio71242TrackInfoErrorRunnable(Audio71242 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
