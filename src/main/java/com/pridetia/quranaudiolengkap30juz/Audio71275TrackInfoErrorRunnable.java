package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71275TrackInfoErrorRunnable implements Runnable {
   final Audio71275 audio;

   Audio71275TrackInfoErrorRunnable(Audio71275 audio71275) {
      super();
      audio = audio71275;
   }

   @Override
   public final void run() {
       audio.removeDialog(3);
       // Duration 1 is Toast.LENGTH_LONG.
       Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
   }
}
