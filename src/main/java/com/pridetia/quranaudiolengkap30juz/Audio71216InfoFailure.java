package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71216InfoFailure implements Runnable {
    final Audio71216 owner;

    Audio71216InfoFailure(Audio71216 audio71216) {
        owner = audio71216;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
