package com.pridetia.quranaudiolengkap30juz;

final class Audio71303ShowTrackInfoRunnable implements Runnable {
  final Audio71303 activity;
  final AudioItem item;

  Audio71303ShowTrackInfoRunnable(Audio71303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback without track info: only the item's title and description are filled, and every other info
   * field is blanked.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.gettingTrackItem = null;
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
