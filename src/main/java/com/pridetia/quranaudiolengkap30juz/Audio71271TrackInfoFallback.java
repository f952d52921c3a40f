package com.pridetia.quranaudiolengkap30juz;

/**
 * Sets the same fields that Audio71271TrackInfoReceiver sets when it gets null info, using only the item.
 */
final class Audio71271TrackInfoFallback
  implements Runnable
{
  final Audio71271 owner;
  final AudioItem item;

  Audio71271TrackInfoFallback(Audio71271 paramAudio71271, AudioItem paramAudioItem)
  {
    this.owner = paramAudio71271;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio71271.access$5300(this.owner);
    Audio71271.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackLocation = this.item.location;
    Audio71271.access$5100(this.owner);
    this.owner.showTrackInfo = true;
    this.owner.showDialog(2);
  }
}
