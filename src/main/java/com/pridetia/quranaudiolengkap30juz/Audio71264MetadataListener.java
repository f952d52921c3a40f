/*
 * Relays a StreamInfoTask result for one AudioItem to its Audio71264 owner.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71264MetadataListener implements StreamInfoTask.TrackListener
{
   final Audio71264 activity;
   final AudioItem item;

   Audio71264MetadataListener( Audio71264 activity, AudioItem item )
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata( TrackMetadata metadata )
   {
      activity.showTrackInfo( item, metadata );
   }

   @Override
   public final void onError( String msg, int errorCode )
   {
      // Other codes are dropped. These two overwrite lastBadHtml with msg, so it keeps only the
      // latest such failure.
      if( errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML )
      {
         activity.lastBadHtml = msg;
      }
   }
}
