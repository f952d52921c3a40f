/*
 * Runnable that, for its Audio71297, closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71297TrackInfoErrorRunnable implements Runnable{
	final Audio71297 audio;

	Audio71297TrackInfoErrorRunnable( Audio71297 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog( 3);
		// Dialog 3 is removed before the message appears.
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
