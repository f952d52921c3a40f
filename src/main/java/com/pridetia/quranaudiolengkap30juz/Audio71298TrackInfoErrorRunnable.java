package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71298TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71298 owner;

    Audio71298TrackInfoErrorRunnable(Audio71298 audio71298)
    {
        owner = audio71298;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
