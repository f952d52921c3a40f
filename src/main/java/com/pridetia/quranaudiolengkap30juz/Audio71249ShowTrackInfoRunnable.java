/*
 * Opens dialog 2 for one AudioItem with only its own data: dialog 3 is closed, infoTask and
 * pendingInfoItem are cleared, infoTitle and infoDescription come from the item, the other info
 * fields are emptied and infoScrollY is reset to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71249ShowTrackInfoRunnable
implements Runnable
{
  final Audio71249 owner;
  final AudioItem item;

  Audio71249ShowTrackInfoRunnable(Audio71249 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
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
