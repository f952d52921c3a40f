/*
 * Closes dialog 3, clears infoLoader and pendingItem, and opens dialog 2 filled only with the
 * item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71291ShowTrackInfoRunnable implements Runnable {
  final Audio71291 activity;
  final AudioItem item;

  Audio71291ShowTrackInfoRunnable(Audio71291 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.infoLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so that no values from an earlier item remain.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
