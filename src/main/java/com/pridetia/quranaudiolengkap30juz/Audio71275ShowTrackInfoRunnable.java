/*
 * Shows Audio71275's track info dialog from the item alone. Dialog 3 is removed, metadataTask and
 * pendingItem are cleared, title and description come from the item, and the other info fields are
 * emptied.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71275ShowTrackInfoRunnable implements Runnable {
   final Audio71275 audio;
   final AudioItem item;

   Audio71275ShowTrackInfoRunnable(Audio71275 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
       audio.removeDialog(3);
       audio.metadataTask = null;
       audio.pendingItem = null;
       audio.infoTitle = item.title;
       audio.infoArtist = "";
       audio.infoAlbum = "";
       audio.infoYear = "";
       audio.infoShoutcast = "";
       audio.infoDescription = item.description;
       audio.infoScrollY = 0;
       audio.showingTrackInfo = true;
       audio.showDialog(2);
   }
}
