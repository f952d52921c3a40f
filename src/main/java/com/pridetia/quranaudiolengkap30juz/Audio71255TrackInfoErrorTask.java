/*
 * Removes dialog 3 on Audio71255 and shows unable_to_get_track_info in a long Toast, without
 * clearing trackInfoTask or pendingTrackItem.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71255TrackInfoErrorTask implements Runnable {

	final Audio71255 outer;

	Audio71255TrackInfoErrorTask(Audio71255 outer)
	{
		this.outer = outer;
	}

	@Override public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
