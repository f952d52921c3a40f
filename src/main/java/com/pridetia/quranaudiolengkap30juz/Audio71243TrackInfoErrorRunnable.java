/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, passing the
 * owner as the toast's Context.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71243TrackInfoErrorRunnable implements Runnable {
	final Audio71243 owner;
    Audio71243TrackInfoErrorRunnable(Audio71243 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);                			
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 
		        Toast.LENGTH_LONG).show();
    }
    
}
