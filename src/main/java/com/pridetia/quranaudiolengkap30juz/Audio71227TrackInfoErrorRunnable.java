package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71227TrackInfoErrorRunnable implements Runnable {
    
    Audio71227TrackInfoErrorRunnable(Audio71227 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71227 audio;
}
