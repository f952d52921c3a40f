package com.pridetia.quranaudiolengkap30juz;

final class Audio71288TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio71288 this$0;
  final AudioItem val$item;

  Audio71288TrackInfoLoadedCallback(Audio71288 audio,final AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // With no info, artist, album and year are blanked so values from a previous track don't show
    // in dialog 2. Shoutcast is always cleared.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackTitle = val$item.title;
    if (info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackYear = info.year;
    }
    else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
