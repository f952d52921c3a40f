/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71290TrackInfoErrorRunnable
  implements Runnable
{
  final Audio71290 activity;

  Audio71290TrackInfoErrorRunnable(Audio71290 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
