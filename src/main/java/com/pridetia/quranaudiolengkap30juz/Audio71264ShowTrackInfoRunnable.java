/*
 * Fills the Audio71264 owner's track-info fields from the AudioItem alone, then swaps dialog 3 for
 * dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71264ShowTrackInfoRunnable implements Runnable
{
   final Audio71264 activity;
   final AudioItem item;

   Audio71264ShowTrackInfoRunnable( Audio71264 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Ends in the same state that Audio71264TrackInfoLoadedCallback reaches with null info.
      activity.removeDialog( 3 );
      activity.currentTask = null;
      // Here the pending item is cleared before the fields are filled.
      activity.pendingItem = null;
      activity.trackInfoTitle = item.title;
      // Blanking these keeps values from an earlier track out of the fields.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog( 2 );
   }
}
