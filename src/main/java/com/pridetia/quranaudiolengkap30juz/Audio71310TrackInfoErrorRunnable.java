/*
 * Runnable that closes dialog 3 on the owner and shows the unable_to_get_track_info string in a
 * long Toast; info fields stay unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71310TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio71310TrackInfoErrorRunnable(Audio71310 owner)
    {
        this.owner = owner;
    }

    final Audio71310 owner;
}
