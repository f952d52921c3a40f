/*
 * Runnable that removes dialog 3 on its Audio71296 and shows a long toast reporting that the track
 * info could not be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71296TrackInfoErrorRunnable
	implements Runnable
{

	Audio71296TrackInfoErrorRunnable(Audio71296 activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio71296 activity;
}
