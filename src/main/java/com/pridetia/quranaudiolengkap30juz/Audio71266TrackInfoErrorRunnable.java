/*
 * Removes dialog 3 from the Audio71266 owner and shows unable_to_get_track_info as a long toast.
 * The owner's task and track-info fields are left as they are.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71266TrackInfoErrorRunnable implements Runnable {
    Audio71266TrackInfoErrorRunnable(final Audio71266 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    //
    // ----- Data Members -----
    //

    final Audio71266 owner;     // enclosing Audio71266 instance
}
