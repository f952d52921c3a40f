/*
 * Removes dialog 3 from the Audio71272 owner and shows unable_to_get_track_info as a long toast.
 * pendingTask, trackInfoItem and the track-info fields stay as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71272TrackInfoErrorRunnable implements Runnable {
    final Audio71272 activity;

    Audio71272TrackInfoErrorRunnable(Audio71272 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
                ).show();
    }
    
}
