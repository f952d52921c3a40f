package com.pridetia.quranaudiolengkap30juz;

final class Audio71209TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209TrackInfoLoadedCallback(Audio71209 paramAudio71209, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71209;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are cleared to empty strings so values from an
    // earlier track do not show.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
