package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes fetched metadata for one item to its owner and records the status messages for two codes.
 */
final class TrackLoadListener
  implements StreamInfoTask.TrackListener
{
  final Audio71271 owner;
  final AudioItem item;

  TrackLoadListener(Audio71271 paramAudio71271, AudioItem paramAudioItem)
  {
    this.owner = paramAudio71271;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.owner.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the messages for these two codes are kept
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
