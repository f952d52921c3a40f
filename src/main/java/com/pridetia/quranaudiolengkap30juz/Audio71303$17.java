package com.pridetia.quranaudiolengkap30juz;

final class Audio71303$17 implements TrackInfoListener
{
  final Audio71303 this$0;
  final AudioItem val$item;

  Audio71303$17(Audio71303 paramAudio71303, AudioItem paramAudioItem)
  {
    this$0 = paramAudio71303;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio71303.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // Without track info, artist, album and genre are blanked so no earlier item's values remain.
    if (paramTrackInfo != null) {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The comment is cleared even when track info is present.
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audio71303.access$5100(this$0);
    this$0.infoDialogRequested = true;
    Audio71303.access$5500(this$0);
    this$0.showDialog(2);
  }
}
