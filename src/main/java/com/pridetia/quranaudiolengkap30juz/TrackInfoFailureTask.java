/*
 * Runnable that closes the getting-track-info dialog on the given Audio71253 and shows a long
 * toast saying track info could not be fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio71253 audio;

    TrackInfoFailureTask(Audio71253 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( Audio71253.AUDIO_DIALOG_GETTING_TRACK_INFO_ID );
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
