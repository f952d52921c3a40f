/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying track info could
 * not be got.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio71246 owner;

	TrackInfoErrorToast(Audio71246 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
