/*
 * Runnable that removes dialog 3 from its Audio71291 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71291TrackInfoErrorRunnable implements Runnable {
  final Audio71291 activity;

  Audio71291TrackInfoErrorRunnable(Audio71291 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
