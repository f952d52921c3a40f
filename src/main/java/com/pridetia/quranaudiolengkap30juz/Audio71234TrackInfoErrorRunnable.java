package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71234TrackInfoErrorRunnable implements Runnable {
    final Audio71234 owner;

    Audio71234TrackInfoErrorRunnable(Audio71234 quran) {
        owner = quran;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
