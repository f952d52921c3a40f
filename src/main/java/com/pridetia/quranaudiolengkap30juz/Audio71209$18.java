package com.pridetia.quranaudiolengkap30juz;

final class Audio71209$18
  implements Runnable
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209$18(Audio71209 paramAudio71209, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71209;
    this.item = paramAudioItem;
  }

  /**
   * Shows the info dialog with only the item's title and path; artist, album, genre and comment
   * are set to empty strings.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio71209.access$5300(this.activity);
    Audio71209.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio71209.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
