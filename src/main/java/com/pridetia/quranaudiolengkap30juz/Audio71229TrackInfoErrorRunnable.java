/*
 * Removes dialog 3 from Audio71229 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71229TrackInfoErrorRunnable implements Runnable {
	final Audio71229 audio;

	Audio71229TrackInfoErrorRunnable(final Audio71229 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
