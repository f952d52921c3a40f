package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71236TrackInfoErrorRunnable implements Runnable {
    final Audio71236 this$0;

    Audio71236TrackInfoErrorRunnable(Audio71236 this$0) {
        super();

        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
