package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71291TrackInfoErrorRunnable implements Runnable {
  final Audio71291 this$0;

  Audio71291TrackInfoErrorRunnable(Audio71291 audio) {
    this$0 = audio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
