/*
 * Shows track info for a playlist item: title and description come from the item, while artist,
 * album and year come from the received TrackInfo, or are blanked when it is null. It then updates
 * the owner's views and replaces dialog 3 with dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class ItemTrackInfoCallback
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audio71286 owner;

  ItemTrackInfoCallback(Audio71286 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Unlike ItemRefreshRunnable, refreshTrackInfo runs here after the fields are filled in.
    this.owner.refreshTrackInfo();
    this.owner.showDialog(2);
  }
}
