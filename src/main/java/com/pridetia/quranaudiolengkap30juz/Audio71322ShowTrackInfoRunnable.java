/*
 * Opens Audio71322's track info dialog 2 from the item alone. It removes dialog 3 and clears
 * metadataTask and pendingTrackItem. It uses the item's title and description, blanks artist,
 * album, year and Shoutcast, and resets the scroll position.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71322ShowTrackInfoRunnable implements Runnable {
   Audio71322ShowTrackInfoRunnable(Audio71322 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   final AudioItem item;
   final Audio71322 outer;

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // The flag and fields are all set before showDialog(2) runs.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
