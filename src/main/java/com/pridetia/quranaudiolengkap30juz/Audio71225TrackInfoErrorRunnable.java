/*
 * Removes dialog 3 from the Audio71225 activity and shows a long toast saying that track info
 * could not be retrieved.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71225TrackInfoErrorRunnable implements Runnable {

	Audio71225TrackInfoErrorRunnable(Audio71225 outer){
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final /* synthetic */ Audio71225 outer;
}
