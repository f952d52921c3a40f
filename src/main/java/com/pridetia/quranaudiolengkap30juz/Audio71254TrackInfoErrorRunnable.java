/*
 * Removes dialog 3 on Audio71254 and shows unable_to_get_track_info in a long Toast; infoLoader,
 * pendingInfoItem and the trackInfo fields are left as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71254TrackInfoErrorRunnable
 implements Runnable
{
    final Audio71254 activity;

    Audio71254TrackInfoErrorRunnable( Audio71254 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
