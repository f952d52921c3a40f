package com.pridetia.quranaudiolengkap30juz;

final class Audio71291TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio71291 this$0;
  final AudioItem val$item;

  Audio71291TrackInfoLoadedCallback(Audio71291 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 before filling in the fields and showing dialog 2.
    this$0.removeDialog(3);
    this$0.infoLoader = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    // Title and description always come from the item, not from the loaded metadata.
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
