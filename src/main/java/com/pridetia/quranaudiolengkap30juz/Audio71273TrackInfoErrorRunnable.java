package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71273TrackInfoErrorRunnable implements Runnable {
    final Audio71273   this$0;

    /**
     * Closes dialog 3 and reports with a long toast that track info could not be fetched.
     */
    @Override
    final public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio71273TrackInfoErrorRunnable(final Audio71273 this$0) {
        this.this$0 = this$0;
    }
}
