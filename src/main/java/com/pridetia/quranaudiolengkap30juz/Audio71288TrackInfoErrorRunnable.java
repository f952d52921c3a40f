package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71288TrackInfoErrorRunnable implements Runnable {
  final Audio71288 this$0;

  Audio71288TrackInfoErrorRunnable(Audio71288 audio) {
    this$0 = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed and a toast is shown instead of dialog 2.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
