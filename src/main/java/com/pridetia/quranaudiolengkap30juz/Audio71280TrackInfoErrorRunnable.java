package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71280TrackInfoErrorRunnable implements Runnable {

    final Audio71280 owner;

    Audio71280TrackInfoErrorRunnable(Audio71280 audio71280_1)
    {
        owner = audio71280_1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
