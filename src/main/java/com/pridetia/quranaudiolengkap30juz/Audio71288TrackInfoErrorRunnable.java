/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71288TrackInfoErrorRunnable implements Runnable {
  final Audio71288 activity;

  Audio71288TrackInfoErrorRunnable(Audio71288 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
