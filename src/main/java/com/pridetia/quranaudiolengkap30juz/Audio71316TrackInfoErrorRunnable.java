package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71316TrackInfoErrorRunnable
    implements Runnable
{
    final Audio71316 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio71316TrackInfoErrorRunnable(Audio71316 audio71316)
    {
        this$0 = audio71316;
    }
}
