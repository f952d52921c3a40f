/*
 * Copies a TrackInfo result into Audio71275's info fields and then opens dialog 2. It first closes
 * dialog 3 and clears metadataTask and pendingItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71275TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio71275 audio;
   final AudioItem item;

   Audio71275TrackInfoLoadedCallback(Audio71275 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
       audio.removeDialog(3);
       audio.metadataTask = null;
       audio.pendingItem = null;
       audio.infoTitle = item.title;
       // On a null result, artist, album and year are set to empty strings rather than kept from
       // the last track.
       if (trackinfo != null) {
           audio.infoArtist = trackinfo.artist;
           audio.infoAlbum = trackinfo.album;
           audio.infoYear = trackinfo.year;
       } else {
           audio.infoArtist = "";
           audio.infoAlbum = "";
           audio.infoYear = "";
       }
       audio.infoShoutcast = "";
       audio.infoDescription = item.description;
       audio.infoScrollY = 0;
       audio.showingTrackInfo = true;
       audio.showDialog(2);
   }
}
