package com.pridetia.quranaudiolengkap30juz;

final class Audio71312TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio71312 audio71312; 
  
  Audio71312TrackInfoLoadedCallback(final Audio71312 audiomain, final AudioItem mpaudiocompl) {
    this.audio71312 = audiomain;
    this.item = mpaudiocompl;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfoxxx) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio71312.removeDialog(3);
    audio71312.trackInfoTask = null;
    audio71312.trackInfoItem = null;
    
    audio71312.trackInfoTitle = item.title;
    if (null != trackInfoxxx) {
      audio71312.trackInfoArtist = trackInfoxxx.artist;
      audio71312.trackInfoAlbum = trackInfoxxx.album;
      audio71312.trackInfoYear = trackInfoxxx.year;
    } else {
      audio71312.trackInfoArtist = "";
      audio71312.trackInfoAlbum = "";
      audio71312.trackInfoYear = "";
    }
    // No Shoutcast value comes from this path, so it is always cleared.
    audio71312.trackInfoShoutcast = "";
    audio71312.trackInfoDescription = item.description;
    
    audio71312.trackInfoScrollY = 0;
    
    audio71312.showingTrackInfo = true;
    
    
    audio71312.showDialog(2);
  }
}
