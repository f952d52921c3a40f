/*
 * Turns a track-info result for one item into Audio71209's dialog 2: dialog 3 is removed,
 * metadataTask and trackInfoItem are cleared, the fields come from the item and the result, and
 * trackInfoScrollY starts at 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71209TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209TrackInfoLoadedCallback(Audio71209 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are cleared to empty strings so values from an
    // earlier track do not show.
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
    // The stream field is emptied whatever the result, and the description always comes from the
    // item, not from trackInfo.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
