/*
 * Connects a metadata fetch to the captured AudioItem on Audio71235: metadata goes to
 * showTrackInfo with that item, and a failed fetch records its uri in lastBadHtml only for two
 * error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71235MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71235 activity;
  final AudioItem item;
  
  Audio71235MetadataListener(Audio71235 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only status codes -3 and -1 record the uri. All other codes are ignored.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
      this.activity.lastBadHtml = uri;
    }
  }
}
