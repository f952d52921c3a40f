/*
 * Applies a finished lookup to Audio71235: it removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, sets title and path from the item and artist, album and genre from the
 * result, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71235TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio71235 activity;
  final AudioItem item;
  
  Audio71235TrackInfoLoadedCallback(Audio71235 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Genre, not year, is read here; a null result blanks artist, album and genre.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.infoPath = this.item.uri;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
