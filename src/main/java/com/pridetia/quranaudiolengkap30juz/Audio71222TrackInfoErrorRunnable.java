package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Implementation of {@link Runnable} that tells the user when track info could not be retrieved
 * */
final class Audio71222TrackInfoErrorRunnable implements Runnable {
    final Audio71222 owner;

    Audio71222TrackInfoErrorRunnable (final Audio71222 owner) {
this.owner = owner;
    }

    @Override

    public final void run() {
        // The same dialog is removed as on success, so it never stays open after a failure.
        owner.removeDialog(3);
        // Toast must be shown from a thread with a Looper, such as the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
