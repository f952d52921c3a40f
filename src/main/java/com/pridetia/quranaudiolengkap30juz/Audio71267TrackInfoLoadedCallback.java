package com.pridetia.quranaudiolengkap30juz;

/**
 * Called when the get track info task has finished loading the track info.
 */
final class Audio71267TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio71267 owner;
  final AudioItem track;

  Audio71267TrackInfoLoadedCallback(Audio71267 owner, AudioItem track) {
	  this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 and the loading state are cleared first, including when trackInfo is null.
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackTitle = track.title;
    // A null trackInfo still shows dialog 2, with artist, album and year set to empty strings
    // instead of null.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = track.description;
    // The fields are filled before the scroll position is reset. showingTrackInfo is set before
    // dialog 2 is shown.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
	
}
