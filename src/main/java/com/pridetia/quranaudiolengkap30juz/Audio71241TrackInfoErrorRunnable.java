/*
 * Failure path for Audio71241: removes dialog 3, then shows a long toast; trackInfoTask and
 * pendingTrackInfoItem are left as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71241TrackInfoErrorRunnable
    implements Runnable
{

    Audio71241TrackInfoErrorRunnable(Audio71241 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio71241 owner;
}
