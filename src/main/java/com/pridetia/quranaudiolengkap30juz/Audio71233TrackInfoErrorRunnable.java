/*
 * Runnable for a failed track-info lookup on Audio71233. It removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71233TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71233 activity;

    Audio71233TrackInfoErrorRunnable(Audio71233 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
