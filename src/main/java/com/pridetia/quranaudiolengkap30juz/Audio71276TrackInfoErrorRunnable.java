package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71276TrackInfoErrorRunnable
    implements Runnable
{
    final Audio71276 owner;

    Audio71276TrackInfoErrorRunnable(Audio71276 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
