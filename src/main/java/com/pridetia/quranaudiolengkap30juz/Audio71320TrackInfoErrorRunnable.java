/*
 * Removes Audio71320's dialog 3 and shows a long unable_to_get_track_info toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71320TrackInfoErrorRunnable implements Runnable
{
	final Audio71320 owner;
	
	Audio71320TrackInfoErrorRunnable(final Audio71320 owner)
	{
		super();
		
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
