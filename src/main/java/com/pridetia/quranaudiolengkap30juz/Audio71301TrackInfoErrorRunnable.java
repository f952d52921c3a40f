/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. No info field,
 * task reference or dialog 2 is touched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71301TrackInfoErrorRunnable
    implements Runnable
{

    final Audio71301 outer;

    Audio71301TrackInfoErrorRunnable(Audio71301 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
