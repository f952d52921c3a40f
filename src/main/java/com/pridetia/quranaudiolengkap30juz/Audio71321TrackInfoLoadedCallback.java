/*
 * Once Audio71321's lookup answers, clears metadataTask and pendingTrackInfoItem and removes
 * dialog 3. It sets the track fields and opens dialog 2. Title and description always come from
 * the item. Artist, album and year come from trackInfo, or are "" when it is null.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71321TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio71321 activity;
  final AudioItem item;

  Audio71321TrackInfoLoadedCallback(Audio71321 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is blank and the scroll position restarts at 0 on both paths.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
