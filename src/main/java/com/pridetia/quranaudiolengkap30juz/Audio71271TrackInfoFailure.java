/*
 * Removes dialog 3 from the Audio71271 owner and shows unable_to_get_track_info as a long toast,
 * leaving metadataTask and the info fields unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71271TrackInfoFailure
  implements Runnable
{
  final Audio71271 owner;

  Audio71271TrackInfoFailure(Audio71271 owner)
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
