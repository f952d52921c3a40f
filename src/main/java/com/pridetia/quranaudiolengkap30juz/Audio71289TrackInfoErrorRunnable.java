/*
 * Closes dialog 3 on the owning activity, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71289TrackInfoErrorRunnable implements Runnable {

    final Audio71289 owner;

    Audio71289TrackInfoErrorRunnable(Audio71289 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
