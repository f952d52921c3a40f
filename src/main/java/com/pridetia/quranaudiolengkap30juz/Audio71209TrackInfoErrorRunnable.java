/*
 * Handles a failed track info fetch for the owner: dialog 3 is closed, then a long toast says the
 * track info could not be got.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71209TrackInfoErrorRunnable
  implements Runnable
{
  final Audio71209 activity;

  Audio71209TrackInfoErrorRunnable(Audio71209 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
