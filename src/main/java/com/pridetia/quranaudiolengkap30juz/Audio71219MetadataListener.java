/*
 * Each listener serves one AudioItem: metadata goes to showStreamTrackInfo with it, and
 * content-type or bad-HTML errors store the failing uri in lastTrackUrl.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes metadata for item back to audio.
 */
final class Audio71219MetadataListener implements StreamInfoTask.TrackListener
{
  final Audio71219 audio;
  final AudioItem item;

  Audio71219MetadataListener(Audio71219 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    audio.showStreamTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Other codes leave lastTrackUrl unchanged.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML))
    {
      audio.lastTrackUrl = uri;
    }
  }
}
