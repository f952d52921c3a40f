package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Run this when the track info could not be retrieved.
 */
final class Audio71267TrackInfoErrorRunnable implements Runnable {

  final Audio71267 owner;

  Audio71267TrackInfoErrorRunnable(Audio71267 owner) {
	  this.owner = owner;
  }

@Override
public final void run() {
    // Unlike the fallback task, this leaves the track fields, the loading state and
    // showingTrackInfo unchanged.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
	
}
