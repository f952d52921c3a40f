/*
 * Failure step for an Audio71256 track info request: dismisses dialog 3 and shows a long toast,
 * and leaves metadataTask, pendingItem and the track fields untouched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71256TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71256 activity;

    Audio71256TrackInfoErrorRunnable(Audio71256 activity)
    {
        this.activity = activity;
    }
}
