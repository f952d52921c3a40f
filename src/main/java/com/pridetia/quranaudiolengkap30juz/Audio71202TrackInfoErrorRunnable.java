package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71202TrackInfoErrorRunnable implements Runnable {
    final Audio71202 audio;

    Audio71202TrackInfoErrorRunnable(Audio71202 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
