/*
 * Closes dialog 3 on Audio71240 and shows a long toast with unable_to_get_track_info; no info
 * field, task or pending item is touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71240TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71240 activity;

    Audio71240TrackInfoErrorRunnable(Audio71240 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
