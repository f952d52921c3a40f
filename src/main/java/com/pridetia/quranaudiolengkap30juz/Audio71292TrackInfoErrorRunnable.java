/*
 * Runnable that removes dialog 3 on its Audio71292 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71292TrackInfoErrorRunnable implements Runnable
{

    final Audio71292 outer;



    Audio71292TrackInfoErrorRunnable(Audio71292 outer)
    {
        this.outer = outer;
    }

	@Override
    public void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
