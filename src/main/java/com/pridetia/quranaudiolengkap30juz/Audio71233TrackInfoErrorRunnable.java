package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71233TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71233 this$0;

    Audio71233TrackInfoErrorRunnable(Audio71233 audio) {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast appears. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
