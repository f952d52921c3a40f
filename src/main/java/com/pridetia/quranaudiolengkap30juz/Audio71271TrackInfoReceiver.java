package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the owner's track fields from the fetched info, using empty strings when the info is null,
 * then shows dialog 2.
 */
final class Audio71271TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio71271 owner;
  final AudioItem item;

  Audio71271TrackInfoReceiver(Audio71271 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.pendingInfoItem = null;
    // Title and description always come from the item, never from the fetched info.
    this.owner.infoTitle = this.item.title;

    if (trackInfo != null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }

    // The stream details are always cleared, whether or not info arrived.
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.infoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
