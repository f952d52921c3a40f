package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71232TrackInfoErrorRunnable
    implements Runnable
{
    final Audio71232 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio71232TrackInfoErrorRunnable(Audio71232 audio71232)
    {
        activity = audio71232;
    }
}
