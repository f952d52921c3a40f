package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71296TrackInfoErrorRunnable
	implements Runnable
{

	Audio71296TrackInfoErrorRunnable(Audio71296 activity)
	{
		this.this$0 = activity;
	}

	public final void run()
	{
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio71296 this$0;
}
