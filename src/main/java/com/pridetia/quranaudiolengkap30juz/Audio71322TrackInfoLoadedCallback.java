/*
 * Bound to one AudioItem, this callback takes a lookup result, closes dialog 3 and fills the
 * activity's track info. The title and description come from the item, and the artist, album and
 * year come from the result. It then opens dialog 2. A null result still shows the dialog, with
 * those three fields empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71322TrackInfoLoadedCallback implements TrackInfoCallback {
   Audio71322TrackInfoLoadedCallback(Audio71322 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   final AudioItem item;
   final Audio71322 outer;

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      if (info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         // These are blanked rather than left as they were, so no earlier track's values remain.
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // This path always leaves the shoutcast field empty.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
