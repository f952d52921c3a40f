package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71318TrackInfoErrorRunnable
    implements Runnable {

  Audio71318TrackInfoErrorRunnable(Audio71318 audio71318) {
    owner = audio71318;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio71318 owner;
}
