/*
 * Removes dialog 3 from Audio71235 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71235TrackInfoErrorRunnable
  implements Runnable
{
  final Audio71235 activity;
  
  Audio71235TrackInfoErrorRunnable(Audio71235 activity)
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
