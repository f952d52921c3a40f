package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71241TrackInfoErrorRunnable
    implements Runnable
{

    Audio71241TrackInfoErrorRunnable(Audio71241 this$0)
    {
        owner = this$0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio71241 owner;
}
