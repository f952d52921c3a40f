package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Toast.makeText needs a thread with a Looper, so post this to the UI thread.
 */
final class ErrorToastRunnable implements Runnable {
	/**  <code>final</code> copy of the owning <code>Audio71268</code> activity*/
	final Audio71268 owner;

	/**
	 * Constructor that just keeps a copy of its param.
	 * @param owner the instance of the <code>Audio71268</code> activity
	 */
	ErrorToastRunnable(Audio71268 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
