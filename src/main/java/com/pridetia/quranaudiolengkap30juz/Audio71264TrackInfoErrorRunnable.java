/*
 * Removes dialog 3 from the Audio71264 owner and shows unable_to_get_track_info as a long toast,
 * without touching currentTask, pendingItem or the track-info fields.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71264TrackInfoErrorRunnable implements Runnable
{
   final Audio71264 activity;

   Audio71264TrackInfoErrorRunnable( Audio71264 activity )
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      activity.removeDialog( 3 );
      Toast toast = Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
      toast.show();
   }
}
