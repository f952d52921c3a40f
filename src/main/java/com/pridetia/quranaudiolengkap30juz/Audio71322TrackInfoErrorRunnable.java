/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, changing none
 * of the activity's fields.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71322TrackInfoErrorRunnable implements Runnable {
   Audio71322TrackInfoErrorRunnable(Audio71322 audio) {
      this.outer = audio;
   }

   final Audio71322 outer;

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
