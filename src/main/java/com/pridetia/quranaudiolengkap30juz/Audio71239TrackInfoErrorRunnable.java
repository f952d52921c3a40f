/*
 * Failure path for Audio71239: closes dialog 3 and shows a long toast, leaving every track info
 * field and showingTrackInfo unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71239TrackInfoErrorRunnable
	implements Runnable {

	final Audio71239 owner;

	Audio71239TrackInfoErrorRunnable(Audio71239 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
