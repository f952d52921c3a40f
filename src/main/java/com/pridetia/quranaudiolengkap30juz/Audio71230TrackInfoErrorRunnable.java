/*
 * Removes dialog 3 from Audio71230 and tells the user, through a long toast, that track info could
 * not be loaded.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71230TrackInfoErrorRunnable
implements Runnable
{

    Audio71230TrackInfoErrorRunnable(Audio71230 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71230 audio;
}
