package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes fetched metadata for one item to its owner and records the status messages for two codes.
 */
final class TrackLoadListener
  implements MetadataFetchTask.TrackListener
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
    Audio71271.access$3300(this.owner, this.item, paramTrackMetadata);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only the messages for these two codes are kept
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.fetchErrorMessage = paramString;
  }
}
