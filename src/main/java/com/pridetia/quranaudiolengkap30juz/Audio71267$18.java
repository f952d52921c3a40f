package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog using only the descriptive parameters
 * associated with the selected track.
 */
final class TrackInfoFallbackTask implements Runnable {

  final Audio71267 owner;
  final AudioItem val$track;

  TrackInfoFallbackTask(Audio71267 audio71267, AudioItem audioItem) {
	  owner = audio71267;
    val$track = audioItem;
  }

@Override
public final void run() {
    // Ends in the same state as TrackInfoLoadedListener with a null trackInfo, except that
    // notifyTrackInfoShown() runs before the fields are filled.
    owner.removeDialog(3);
    owner.clearLoadingState();
    owner.notifyTrackInfoShown();
    owner.trackTitle = val$track.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = val$track.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);	
  }
	
}
