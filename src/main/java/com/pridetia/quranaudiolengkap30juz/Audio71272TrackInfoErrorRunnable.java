package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and the error is shown only as a long toast.
 */
final class Audio71272TrackInfoErrorRunnable implements Runnable {
    final Audio71272 this$0;

    Audio71272TrackInfoErrorRunnable(Audio71272 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog( 3 );
        Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
                ).show();
    }
    
}
