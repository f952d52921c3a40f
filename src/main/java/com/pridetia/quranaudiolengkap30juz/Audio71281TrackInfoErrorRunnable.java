/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71281TrackInfoErrorRunnable implements Runnable {
    final Audio71281 owner;
    Audio71281TrackInfoErrorRunnable(Audio71281 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
