package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71304TrackInfoErrorRunnable
        implements Runnable
{
    final Audio71304 owner;

    Audio71304TrackInfoErrorRunnable(Audio71304 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on
        // screen behind the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
