package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71313ErrorToast implements Runnable {
    final Audio71313 activity;

    Audio71313ErrorToast(Audio71313 audio71313) {
        this.activity = audio71313;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
