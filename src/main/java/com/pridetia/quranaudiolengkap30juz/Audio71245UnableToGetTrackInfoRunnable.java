/*
 * Closes the activity's GET_TRACK_INFO_ID dialog and shows a long toast with the
 * unable_to_get_track_info string, using the activity as the toast's Context.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71245UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio71245 activity;

    Audio71245UnableToGetTrackInfoRunnable (Audio71245 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run ()
    {
        activity.removeDialog (Audio71245.GET_TRACK_INFO_ID);
        Toast.makeText (activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show ();
    }
}
