/*
 * Error path that removes dialog 3 and shows the unable_to_get_track_info toast, leaving
 * currentTask, pendingItem and every trackInfo field unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71318TrackInfoErrorRunnable
    implements Runnable {

  Audio71318TrackInfoErrorRunnable(Audio71318 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio71318 owner;
}
