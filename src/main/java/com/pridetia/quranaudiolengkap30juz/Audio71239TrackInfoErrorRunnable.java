package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71239TrackInfoErrorRunnable
	implements Runnable {

	final Audio71239 owner;

	Audio71239TrackInfoErrorRunnable(Audio71239 audio71239) {
		owner = audio71239;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
