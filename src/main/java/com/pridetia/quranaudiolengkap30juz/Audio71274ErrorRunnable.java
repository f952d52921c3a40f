/*
 * Closes dialog 3 on the given Audio71274, then shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71274ErrorRunnable
    implements Runnable
{

    final Audio71274 audio;

    Audio71274ErrorRunnable(Audio71274 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
