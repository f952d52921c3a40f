/*
 * Callback that fills the activity's track-info fields from a fetched TrackInfo and the AudioItem,
 * then opens dialog 2. It first clears currentInfoTask and pendingTrackInfoItem so the fetch
 * counts as finished.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71290TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio71290 activity;
  final AudioItem audioItem;

  Audio71290TrackInfoLoadedCallback(Audio71290 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.currentInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = this.audioItem.title;
    // On a null result, artist, album and year become empty strings, so the dialog still opens
    // with the item's title and description.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast is cleared on both branches.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.audioItem.description;
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
