package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog using only the descriptive parameters
 * associated with the selected track.
 */
final class Audio71267ShowTrackInfoRunnable implements Runnable {

  final Audio71267 owner;
  final AudioItem track;

  Audio71267ShowTrackInfoRunnable(Audio71267 owner, AudioItem track) {
	  this.owner = owner;
    this.track = track;
  }

@Override
public final void run() {
    // Ends in the same state as Audio71267TrackInfoLoadedCallback with a null trackInfo, except that the pending
    // item is cleared before the fields are filled.
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.trackTitle = track.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = track.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);	
  }
	
}
