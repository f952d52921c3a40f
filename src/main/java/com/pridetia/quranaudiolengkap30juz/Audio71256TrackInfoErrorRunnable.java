package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71256TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71256 activity;

    Audio71256TrackInfoErrorRunnable(Audio71256 audio71256)
    {
        activity = audio71256;
    }
}
