/*
 * Closes dialog 3, clears the activity's pending info task and item, and opens dialog 2 showing
 * only the item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71290ShowTrackInfoRunnable
  implements Runnable
{
  final Audio71290 activity;
  final AudioItem audioItem;

  Audio71290ShowTrackInfoRunnable(Audio71290 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.currentInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = this.audioItem.title;
    // No metadata is used here, so artist, album, year and shoutcast are blanked rather than left
    // over from an earlier item.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.audioItem.description;
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
