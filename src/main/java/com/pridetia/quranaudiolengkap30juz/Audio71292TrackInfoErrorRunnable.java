package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71292TrackInfoErrorRunnable implements Runnable
{

    final Audio71292 outer;



    Audio71292TrackInfoErrorRunnable(Audio71292 audio71292)
    {
        outer = audio71292;
    }

	@Override
    public void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
