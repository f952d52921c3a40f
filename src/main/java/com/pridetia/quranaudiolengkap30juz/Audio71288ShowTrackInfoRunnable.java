/*
 * Opens dialog 2 for the captured item with no fetched data. trackTitle and trackDescription come
 * from the item, and the other track fields are empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71288ShowTrackInfoRunnable implements Runnable {
  final Audio71288 activity;
  final AudioItem item;

  Audio71288ShowTrackInfoRunnable(Audio71288 activity,final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3, trackInfoTask and pendingTrackItem are cleared before the fields are set.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
