package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71305TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71305 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio71305TrackInfoErrorRunnable(Audio71305 audio71305)
    {
        activity = audio71305;
    }
}
