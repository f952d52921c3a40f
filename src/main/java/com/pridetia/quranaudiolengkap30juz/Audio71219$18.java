package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track info
 * field.
 */
final class Audio71219$18 implements Runnable
{
  final Audio71219 audio;
  final AudioItem item;

  Audio71219$18(Audio71219 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio71219.access$5300(audio);
    Audio71219.access$5500(audio);
    // The fields are cleared so no values from an earlier track remain.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio71219.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
