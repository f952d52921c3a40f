package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71287TrackInfoErrorRunnable implements Runnable {
    final Audio71287 this$0;

    Audio71287TrackInfoErrorRunnable(Audio71287 whichAudio71286_Activity) {
        this.this$0 = whichAudio71286_Activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // No info dialog is shown on this path, only a long toast. Toast.makeText needs a thread
        // with a Looper.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
