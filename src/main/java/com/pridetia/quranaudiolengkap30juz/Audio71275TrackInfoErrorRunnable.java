/*
 * Closes dialog 3 and shows a long toast with R.string.unable_to_get_track_info. The track info
 * fields of Audio71275 are left as they were.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71275TrackInfoErrorRunnable implements Runnable {
   final Audio71275 audio;

   Audio71275TrackInfoErrorRunnable(Audio71275 audio) {
      super();
      this.audio = audio;
   }

   @Override
   public final void run() {
       audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
