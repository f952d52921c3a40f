package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audio71271TrackInfoFailure
  implements Runnable
{
  final Audio71271 owner;

  Audio71271TrackInfoFailure(Audio71271 paramAudio71271)
  {
    this.owner = paramAudio71271;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
