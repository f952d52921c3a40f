package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the same dialog as the metadata path but with only the item's title and description, and
 * every metadata field blank.
 */
final class Audio71291ShowTrackInfoRunnable implements Runnable {
  final Audio71291 this$0;
  final AudioItem val$item;

  Audio71291ShowTrackInfoRunnable(Audio71291 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.infoLoader = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
