package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71312TrackInfoErrorRunnable implements Runnable {
  final Audio71312 audio71312;
  
  Audio71312TrackInfoErrorRunnable(final Audio71312 audiomain) {
    this.audio71312 = audiomain;
  }
  
  @Override
  public final void run() {
    // Failure path: dialog 3 closes, and dialog 2 is not opened.
    audio71312.removeDialog(3);
                            Toast.makeText(audio71312, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
