/*
 * Copies a TrackInfo result for one AudioItem into the Audio71264 owner's track-info fields and
 * swaps dialog 3 for dialog 2. It clears currentTask first and pendingItem just before the dialog
 * is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71264TrackInfoLoadedCallback implements TrackInfoCallback
{
   final Audio71264 activity;
   final AudioItem item;

   Audio71264TrackInfoLoadedCallback( Audio71264 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      activity.removeDialog( 3 );
      activity.currentTask = null;
      activity.trackInfoTitle = item.title;

      // Null info blanks artist, album and year, so no value from an earlier track remains. Title
      // and description always come from the item.
      if( trackInfo != null )
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // All fields are set before the scroll position is reset and the dialog is shown.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.pendingItem = null;
      activity.showDialog( 2 );
   }
}
