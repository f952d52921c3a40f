package com.pridetia.quranaudiolengkap30juz;

final class Audio71209ShowTrackInfoRunnable
  implements Runnable
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209ShowTrackInfoRunnable(Audio71209 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows the info dialog with only the item's title and description; artist, album, year and
   * stream info are set to empty strings.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
