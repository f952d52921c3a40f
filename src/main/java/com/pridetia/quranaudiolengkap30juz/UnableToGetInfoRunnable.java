/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
  /**
   * Serves as both the dialog host and the toast's Context.
   */
  final Audio71286 owner;

  UnableToGetInfoRunnable(Audio71286 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
