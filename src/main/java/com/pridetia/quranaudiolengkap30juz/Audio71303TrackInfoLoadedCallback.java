package com.pridetia.quranaudiolengkap30juz;

final class Audio71303TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio71303 activity;
  final AudioItem item;

  Audio71303TrackInfoLoadedCallback(Audio71303 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.gettingTrackItem = null;
    activity.infoTitle = item.title;
    // Without track info, artist, album and year are blanked so no earlier item's values remain.
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    // The Shoutcast line is cleared even when track info is present.
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
