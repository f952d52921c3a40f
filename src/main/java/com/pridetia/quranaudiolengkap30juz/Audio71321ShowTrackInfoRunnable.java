package com.pridetia.quranaudiolengkap30juz;

final class Audio71321ShowTrackInfoRunnable
  implements Runnable
{
  final Audio71321 this$0;
  final AudioItem val$a;

  Audio71321ShowTrackInfoRunnable(Audio71321 paramAudio71321, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio71321;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as the null branch of $17.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
