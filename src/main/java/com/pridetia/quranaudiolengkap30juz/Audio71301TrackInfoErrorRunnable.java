package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71301TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71301 outer;

    Audio71301TrackInfoErrorRunnable(Audio71301 audio71301)
    {
        outer = audio71301;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 passed here is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
