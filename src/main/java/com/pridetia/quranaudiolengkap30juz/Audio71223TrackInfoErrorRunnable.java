package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a toast. No track-info dialog is opened.
 */
final class Audio71223TrackInfoErrorRunnable implements Runnable {
    final Audio71223 this$0;

    Audio71223TrackInfoErrorRunnable(Audio71223 audio71223) {
        this.this$0 = audio71223;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
