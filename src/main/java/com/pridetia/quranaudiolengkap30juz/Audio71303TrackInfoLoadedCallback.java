package com.pridetia.quranaudiolengkap30juz;

final class Audio71303TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio71303 this$0;
  final AudioItem val$item;

  Audio71303TrackInfoLoadedCallback(Audio71303 paramAudio71303, AudioItem paramAudioItem)
  {
    this$0 = paramAudio71303;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.gettingTrackItem = null;
    this$0.infoTitle = val$item.title;
    // Without track info, artist, album and year are blanked so no earlier item's values remain.
    if (paramTrackInfo != null) {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoYear = paramTrackInfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // The Shoutcast line is cleared even when track info is present.
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$item.description;
    this$0.infoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
