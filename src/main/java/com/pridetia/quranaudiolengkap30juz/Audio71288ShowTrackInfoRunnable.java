package com.pridetia.quranaudiolengkap30juz;

final class Audio71288ShowTrackInfoRunnable implements Runnable {
  final Audio71288 this$0;
  final AudioItem val$item;

  Audio71288ShowTrackInfoRunnable(Audio71288 audio,final AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    // Same display as with fetched info, except only title and description are kept and the other
    // fields are blanked.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
