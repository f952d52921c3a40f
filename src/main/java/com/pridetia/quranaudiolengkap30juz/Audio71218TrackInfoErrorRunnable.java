/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71218TrackInfoErrorRunnable implements Runnable {

	final Audio71218 owner;

	Audio71218TrackInfoErrorRunnable(Audio71218 owner) {

		this.owner = owner;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, 

				Toast.LENGTH_LONG).show();

	}

}
