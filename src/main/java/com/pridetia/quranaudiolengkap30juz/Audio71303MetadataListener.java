package com.pridetia.quranaudiolengkap30juz;

final class Audio71303MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71303 this$0;
  final AudioItem val$item;
  
  Audio71303MetadataListener(Audio71303 paramAudio71303, AudioItem paramAudioItem)
  {
    this$0 = paramAudio71303;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this$0.showTrackInfo(val$item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their uri in lastBadUrl. Any other code is dropped
    // here.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadUrl = paramString;
    }
  }
}
