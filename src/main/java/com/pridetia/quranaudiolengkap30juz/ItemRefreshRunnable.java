/*
 * Fills the owner's track-info fields from a playlist item alone, taking title and description
 * from the item and blanking album, artist, year and shoutcast, then updates the views and
 * replaces dialog 3 with dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class ItemRefreshRunnable
  implements Runnable
{
  final AudioItem item;
  final Audio71286 owner;

  ItemRefreshRunnable(Audio71286 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.refreshTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
