package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71260TrackInfoErrorRunnable implements Runnable {

    Audio71260TrackInfoErrorRunnable(Audio71260 audio71260) {
        audio = audio71260;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71260 audio;
}
