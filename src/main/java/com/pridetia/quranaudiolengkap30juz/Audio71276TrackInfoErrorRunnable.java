/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long unable_to_get_track_info toast. The owner's
 * track info fields, currentInfoTask and pendingTrackItem are left as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71276TrackInfoErrorRunnable
    implements Runnable
{
    final Audio71276 owner;

    Audio71276TrackInfoErrorRunnable(Audio71276 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio71276.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
