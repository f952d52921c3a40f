/*
 * Sends fetched metadata for one item to Audio71321.showTrackInfo and keeps the error text for two
 * codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71321MetadataListener
  implements StreamInfoTask.TrackListener
{
  final Audio71321 activity;
  final AudioItem item;

  Audio71321MetadataListener(Audio71321 activity, AudioItem item)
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
  public final void onError(String url, int code)
  {
    // For ERROR_CONTENT_TYPE or ERROR_BAD_HTML the first argument is stored in lastFailedUrl.
    // Other codes change nothing.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML))
      this.activity.lastFailedUrl = url;
  }
}
