package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error to the user.
 */
final class Audio71235TrackInfoErrorRunnable
  implements Runnable
{
  final Audio71235 activity;
  
  Audio71235TrackInfoErrorRunnable(Audio71235 paramAudio71235)
  {
    this.activity = paramAudio71235;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
