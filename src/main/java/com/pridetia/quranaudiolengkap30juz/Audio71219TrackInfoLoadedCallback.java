/*
 * Receives the fetched TrackInfo for one item. It closes dialog 3, clears the owner's pending task
 * and item, and fills the info fields before dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71219TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio71219 audio;
  final AudioItem item;

  Audio71219TrackInfoLoadedCallback(Audio71219 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // A null trackInfo means no tags. Artist, album and year then become empty strings, never an
    // earlier item's values.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
