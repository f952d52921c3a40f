package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio71238 activity;

    TrackInfoErrorNotifier(Audio71238 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 without opening dialog 2.
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
