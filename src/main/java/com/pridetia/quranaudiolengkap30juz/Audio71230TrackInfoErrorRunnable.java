package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71230TrackInfoErrorRunnable
implements Runnable
{

    Audio71230TrackInfoErrorRunnable(Audio71230 audio71230_1)
    {
        audio = audio71230_1;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of the info dialog.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71230 audio;
}
