/*
 * Callback that fills Audio71306's info fields from an AudioItem plus an optional TrackInfo. It
 * then shows dialog 2 after closing dialog 3 and nulling trackInfoTask and trackInfoItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71306TrackInfoCallbackImpl implements TrackInfoCallback {

   final Audio71306 owner;
   final AudioItem item;

   Audio71306TrackInfoCallbackImpl(Audio71306 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      owner.trackInfoTitle = item.title;
      // When trackinfo is null, artist, album and year are blanked rather than left from an
      // earlier item; Shoutcast is blanked either way.
      if(trackinfo != null)
      {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
