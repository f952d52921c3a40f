/*
 * Removes GET_TRACK_INFO_DIALOG, then shows the unable_to_get_track_info string in a long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71279TrackInfoErrorTask implements Runnable
{
	private final Audio71279 outer;

	Audio71279TrackInfoErrorTask(Audio71279 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio71279.GET_TRACK_INFO_DIALOG);

		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
