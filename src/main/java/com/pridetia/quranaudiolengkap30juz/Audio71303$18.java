package com.pridetia.quranaudiolengkap30juz;

final class Audio71303$18 implements java.lang.Runnable {
  final Audio71303 this$0;
  final AudioItem val$item;

  Audio71303$18(Audio71303 paramAudio71303, AudioItem paramAudioItem) {
    this$0 = paramAudio71303;
    val$item = paramAudioItem;
  }

  /**
   * Fallback without track info: only the item's title and path are filled, and every other info
   * field is blanked.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio71303.access$5300(this$0);
    Audio71303.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audio71303.access$5100(this$0);
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }
}
