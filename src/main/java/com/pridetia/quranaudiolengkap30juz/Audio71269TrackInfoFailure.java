/*
 * Removes dialog 3 from the Audio71269 owner, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Show an error message if we can't get
 *  track information.
 */
final class Audio71269TrackInfoFailure implements Runnable {
    private final Audio71269 owner;

    Audio71269TrackInfoFailure(Audio71269 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dialog 3 and the toast are touched; metadataTask and pendingItem stay as they are.
        owner.removeDialog(3);

        Toast
                .makeText(
                        owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
