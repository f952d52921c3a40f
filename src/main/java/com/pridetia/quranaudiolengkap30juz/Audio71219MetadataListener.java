package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes metadata for item back to audio.
 */
final class Audio71219MetadataListener implements StreamInfoTask.TrackListener
{
  final Audio71219 audio;
  final AudioItem item;

  Audio71219MetadataListener(Audio71219 paramAudio, AudioItem paramAudioItem)
  {
    audio = paramAudio;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    audio.showStreamTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the URL in lastTrackUrl; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      audio.lastTrackUrl = paramString;
    }
  }
}
