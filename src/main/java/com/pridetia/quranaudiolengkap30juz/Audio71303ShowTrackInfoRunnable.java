package com.pridetia.quranaudiolengkap30juz;

final class Audio71303ShowTrackInfoRunnable implements java.lang.Runnable {
  final Audio71303 this$0;
  final AudioItem val$item;

  Audio71303ShowTrackInfoRunnable(Audio71303 paramAudio71303, AudioItem paramAudioItem) {
    this$0 = paramAudio71303;
    val$item = paramAudioItem;
  }

  /**
   * Fallback without track info: only the item's title and description are filled, and every other info
   * field is blanked.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.gettingTrackItem = null;
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$item.description;
    this$0.infoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
