/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
	UnableToGetInfoToast(Audio71309 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio71309 activity;
}
