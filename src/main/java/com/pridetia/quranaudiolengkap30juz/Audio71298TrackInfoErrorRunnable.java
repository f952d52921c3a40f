/*
 * Runnable that removes dialog 3 from its Audio71298 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71298TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71298 owner;

    Audio71298TrackInfoErrorRunnable(Audio71298 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
