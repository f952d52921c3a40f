package com.pridetia.quranaudiolengkap30juz;

final class Audio71303MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71303 activity;
  final AudioItem item;
  
  Audio71303MetadataListener(Audio71303 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep their uri in lastBadUrl. Any other code is dropped
    // here.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
      activity.lastBadUrl = uri;
    }
  }
}
