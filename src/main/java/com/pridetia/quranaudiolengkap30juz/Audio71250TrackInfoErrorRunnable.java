package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71250TrackInfoErrorRunnable implements Runnable {
    final Audio71250 this$0;

    Audio71250TrackInfoErrorRunnable(Audio71250 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
