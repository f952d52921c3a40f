/*
 * Runnable for a failed lookup: run removes dialog 3 from the owner, then shows a long toast with
 * unable_to_get_track_info.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71234TrackInfoErrorRunnable implements Runnable {
    final Audio71234 owner;

    Audio71234TrackInfoErrorRunnable(Audio71234 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
