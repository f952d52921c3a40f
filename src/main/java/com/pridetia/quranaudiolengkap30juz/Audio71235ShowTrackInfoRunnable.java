/*
 * Shows dialog 2 on Audio71235 for an AudioItem without a lookup result: dialog 3 is removed,
 * trackInfoTask and pendingTrackInfoItem are cleared, artist, album, genre and shoutcast are
 * blanked, and the title and uri come from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71235ShowTrackInfoRunnable
  implements Runnable
{
  final Audio71235 activity;
  final AudioItem item;
  
  Audio71235ShowTrackInfoRunnable(Audio71235 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.infoPath = this.item.uri;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
