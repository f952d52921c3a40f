/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long Toast,
 * leaving the activity's info fields untouched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71303TrackInfoErrorRunnable implements Runnable {
  final Audio71303 activity;

  Audio71303TrackInfoErrorRunnable(Audio71303 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
