package com.pridetia.quranaudiolengkap30juz;

/**
 * Track listener bound to one AudioItem.
 */
final class Audio71290MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71290 activity;
  final AudioItem audioItem;

  Audio71290MetadataListener(Audio71290 paramMViewer, AudioItem paramAudioItem)
  {
    this.activity = paramMViewer;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    activity.showTrackInfo(this.audioItem, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the URL. Other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.lastFailedUrl = paramString;
    }
  }
}
