/*
 * Reports a failed track-info request with a long toast after removing dialog 3, leaving the
 * activity's trackInfo fields, task and trackInfoItem untouched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71312TrackInfoErrorRunnable implements Runnable {
  final Audio71312 activity;
  
  Audio71312TrackInfoErrorRunnable(final Audio71312 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Failure path: dialog 3 closes, and dialog 2 is not opened.
    activity.removeDialog(3);
                            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
