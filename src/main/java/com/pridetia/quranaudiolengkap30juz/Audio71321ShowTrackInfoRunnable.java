/*
 * Closes dialog 3 and opens dialog 2 with only the captured item's title and description, setting
 * artist, album, year and shoutcast to empty strings.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71321ShowTrackInfoRunnable
  implements Runnable
{
  final Audio71321 activity;
  final AudioItem item;

  Audio71321ShowTrackInfoRunnable(Audio71321 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as the null branch of Audio71321TrackInfoLoadedCallback.
    this.activity.removeDialog(3);
    // The lookup task and the pending item are cleared before any field is filled in.
    this.activity.metadataTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Resets the saved scroll offset to zero for the newly shown item.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
