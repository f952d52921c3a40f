/*
 * Listener for a StreamInfoTask that hands the parsed metadata for one AudioItem to the activity's
 * showTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71290MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71290 activity;
  final AudioItem audioItem;

  Audio71290MetadataListener(Audio71290 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    activity.showTrackInfo(this.audioItem, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only content-type and bad-HTML errors store the uri in lastFailedUrl. Any other code is
    // ignored and leaves the field unchanged.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
      activity.lastFailedUrl = uri;
    }
  }
}
