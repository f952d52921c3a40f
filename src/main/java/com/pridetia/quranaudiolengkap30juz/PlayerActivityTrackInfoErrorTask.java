package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class PlayerActivityTrackInfoErrorTask implements Runnable
{
	final PlayerActivity outer;
	
	PlayerActivityTrackInfoErrorTask(PlayerActivity activity) {
		this.outer = activity;
	}

	@Override

	public final void run() {
		this.outer.removeDialog(TrackListActivity.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog is removed on this failure path too, before the toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
