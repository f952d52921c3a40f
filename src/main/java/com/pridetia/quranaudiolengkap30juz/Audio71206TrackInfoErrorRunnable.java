/*
 * Runs when Audio71206 cannot get track info: dialog 3 is removed first, then a long toast reports
 * the failure.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71206TrackInfoErrorRunnable implements Runnable {
    final Audio71206 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio71206TrackInfoErrorRunnable(Audio71206 owner)
    {
        this.owner = owner;
    }
}
