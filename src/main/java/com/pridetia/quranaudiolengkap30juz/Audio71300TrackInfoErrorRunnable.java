/*
 * Closes dialog 3 on the owner and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71300TrackInfoErrorRunnable implements Runnable {

    Audio71300TrackInfoErrorRunnable(Audio71300 owner) {
        this.owner = owner;
    }

    final Audio71300 owner;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
