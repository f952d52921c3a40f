/*
 * Handles a failed track-info lookup; unlike the success path, it leaves the owner's task, pending
 * item and track-info fields as they are.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio71219TrackInfoErrorRunnable implements Runnable
{
  final Audio71219 audio;

  Audio71219TrackInfoErrorRunnable(Audio71219 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
