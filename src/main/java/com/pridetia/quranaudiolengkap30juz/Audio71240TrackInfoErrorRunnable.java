package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71240TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71240 this$0;

    Audio71240TrackInfoErrorRunnable(Audio71240 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
