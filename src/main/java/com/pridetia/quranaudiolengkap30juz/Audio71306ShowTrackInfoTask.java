/*
 * Runnable that shows dialog 2 with item data only. It closes dialog 3, nulls trackInfoTask and
 * trackInfoItem, sets title and description from the item, blanks artist, album, year and
 * Shoutcast, and resets trackInfoScrollY to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71306ShowTrackInfoTask implements Runnable
{

   Audio71306ShowTrackInfoTask(Audio71306 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

   private final Audio71306 owner;
   private final AudioItem item;
}
