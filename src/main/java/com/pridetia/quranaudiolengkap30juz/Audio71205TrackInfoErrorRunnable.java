package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71205TrackInfoErrorRunnable
implements Runnable {

Audio71205TrackInfoErrorRunnable(Audio71205 audio71205) {
    owner = audio71205;
}

@Override
public final void run() {
    owner.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}

final Audio71205 owner;
}
