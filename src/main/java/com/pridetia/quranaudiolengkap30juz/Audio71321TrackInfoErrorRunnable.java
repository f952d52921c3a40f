package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71321TrackInfoErrorRunnable
  implements Runnable
{
  final Audio71321 this$0;

  Audio71321TrackInfoErrorRunnable(Audio71321 paramAudio71321)
  {
    this.this$0 = paramAudio71321;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
