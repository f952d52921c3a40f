package com.pridetia.quranaudiolengkap30juz;

/**
 * Track listener bound to one item. It passes metadata back to the activity together with the item
 * it was created for.
 */
final class Audio71235MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71235 activity;
  final AudioItem item;
  
  Audio71235MetadataListener(Audio71235 paramAudio71235, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71235;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 record the message. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
