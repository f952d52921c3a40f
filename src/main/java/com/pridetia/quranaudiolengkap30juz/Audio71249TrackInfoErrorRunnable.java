/*
 * Closes dialog 3 and shows a long toast; Toast.makeText needs a Looper thread, so run this on the
 * UI thread.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71249TrackInfoErrorRunnable
implements Runnable
{
  final Audio71249 owner;

  Audio71249TrackInfoErrorRunnable(Audio71249 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
