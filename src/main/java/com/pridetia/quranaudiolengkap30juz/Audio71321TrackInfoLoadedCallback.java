package com.pridetia.quranaudiolengkap30juz;

final class Audio71321TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio71321 this$0;
  final AudioItem val$a;

  Audio71321TrackInfoLoadedCallback(Audio71321 paramAudio71321, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio71321;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    // With no track info, artist, album and year are blanked so that values from an earlier track
    // do not remain.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Cleared in both branches.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // Shown last, after every trackInfo field and showingTrackInfo have been set.
    this.this$0.showDialog(2);
  }
}
