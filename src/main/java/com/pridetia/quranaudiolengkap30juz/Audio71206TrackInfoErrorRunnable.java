package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71206TrackInfoErrorRunnable implements Runnable {
    final Audio71206 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so only the message remains.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio71206TrackInfoErrorRunnable(Audio71206 audio)
    {
        owner = audio;
    }
}
