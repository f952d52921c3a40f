/*
 * On a failed lookup, removes dialog 3 and shows a long toast. The task, the pending item and the
 * trackInfo fields keep their values.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71316TrackInfoErrorRunnable
    implements Runnable
{
    final Audio71316 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio71316TrackInfoErrorRunnable(Audio71316 activity)
    {
        this.activity = activity;
    }
}
