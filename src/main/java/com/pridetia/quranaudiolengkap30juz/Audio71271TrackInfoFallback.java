package com.pridetia.quranaudiolengkap30juz;

/**
 * Sets the same fields that Audio71271TrackInfoReceiver sets when it gets null info, using only the item.
 */
final class Audio71271TrackInfoFallback
  implements Runnable
{
  final Audio71271 owner;
  final AudioItem item;

  Audio71271TrackInfoFallback(Audio71271 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.pendingInfoItem = null;
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.infoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
