/*
 * Links a stream-info request to the Audio71209 item it was made for: metadata is shown through
 * showTrackInfo, and only the content-type and bad-HTML errors record their uri.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71209MetadataListener implements StreamInfoTask.TrackListener
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209MetadataListener(Audio71209 activity, AudioItem item)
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
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML))
      this.activity.lastBadHtml = uri;
  }
}
