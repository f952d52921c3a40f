/*
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info, using the owner as the
 * toast's Context.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71248UnableToGetTrackInfoRunnable implements Runnable {
	final Audio71248 owner;

	Audio71248UnableToGetTrackInfoRunnable(Audio71248 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
