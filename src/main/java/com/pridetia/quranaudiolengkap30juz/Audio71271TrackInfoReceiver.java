package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the owner's track fields from the fetched info, using empty strings when the info is null,
 * then shows dialog 2.
 */
final class Audio71271TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio71271 owner;
  final AudioItem item;

  Audio71271TrackInfoReceiver(Audio71271 paramAudio71271, AudioItem paramAudioItem)
  {
    this.owner = paramAudio71271;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio71271.access$5300(this.owner);
    // Title and location always come from the item, never from the fetched info.
    this.owner.trackTitle = this.item.title;

    if (paramTrackInfo != null) {
      this.owner.trackArtist = paramTrackInfo.artist;
      this.owner.trackAlbum = paramTrackInfo.album;
      this.owner.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }

    // The comment is always cleared, whether or not info arrived.
    this.owner.trackComment = "";
    this.owner.trackLocation = this.item.location;
    Audio71271.access$5100(this.owner);
    this.owner.showTrackInfo = true;
    Audio71271.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
