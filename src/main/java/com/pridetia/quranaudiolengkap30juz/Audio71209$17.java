package com.pridetia.quranaudiolengkap30juz;

final class Audio71209$17 implements TrackInfoListener
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209$17(Audio71209 paramAudio71209, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71209;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio71209.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    // Without track info, artist, album and genre are cleared to empty strings so values from an
    // earlier track do not show.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio71209.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio71209.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
