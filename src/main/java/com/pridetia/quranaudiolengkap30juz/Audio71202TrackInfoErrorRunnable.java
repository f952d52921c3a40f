/*
 * Handles a failed track-info request for Audio71202: closes dialog 3 and shows a long toast in
 * place of the info dialog.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71202TrackInfoErrorRunnable implements Runnable {
    final Audio71202 audio;

    Audio71202TrackInfoErrorRunnable(Audio71202 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
