package com.pridetia.quranaudiolengkap30juz;

/**
 * Listener bound to a single AudioItem.
 */
final class Audio71321MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71321 this$0;
  final AudioItem val$a;

  Audio71321MetadataListener(Audio71321 paramAudio71321, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio71321;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    // Hands the item captured at construction over together with the fetched metadata.
    this.this$0.showTrackInfo(this.val$a, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the URL; other codes leave lastFailedUrl as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastFailedUrl = paramString;
  }
}
