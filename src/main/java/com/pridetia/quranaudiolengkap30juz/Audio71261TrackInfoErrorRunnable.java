/*
 * Failure step for Audio71261 track info: closes dialog 3 and shows a long toast. Unlike
 * Audio71261ShowTrackInfoRunnable, it does not clear currentTask or pendingItem.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71261TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71261 activity;

    Audio71261TrackInfoErrorRunnable(Audio71261 activity)
    {
        this.activity = activity;
    }
}
