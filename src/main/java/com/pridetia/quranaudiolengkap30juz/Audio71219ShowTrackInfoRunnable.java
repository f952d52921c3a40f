/*
 * Shows dialog 2 for an item with no fetched tags. Dialog 3 is closed and pendingTask and
 * pendingItem are cleared; the title and description come from the item and the rest is empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71219ShowTrackInfoRunnable implements Runnable
{
  final Audio71219 audio;
  final AudioItem item;

  Audio71219ShowTrackInfoRunnable(Audio71219 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
