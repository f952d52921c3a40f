package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71303TrackInfoErrorRunnable implements java.lang.Runnable {
  final Audio71303 this$0;

  Audio71303TrackInfoErrorRunnable(Audio71303 paramAudio71303) {
    this$0 = paramAudio71303;
  }

  /**
   * Closes dialog 3, as the success paths do, then shows only a toast.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
