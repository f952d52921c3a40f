package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71261TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Closes dialog 3 before reporting the failure; duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71261 this$0;

    Audio71261TrackInfoErrorRunnable(Audio71261 audio71261)
    {
        this$0 = audio71261;
    }
}
