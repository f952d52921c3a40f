/*
 * Passes stream metadata for a playlist item to the owner's showTrackInfo; on an error it records
 * the URL in lastBadHtml only for content-type or bad-HTML statuses and ignores any other status.
 */
package com.pridetia.quranaudiolengkap30juz;

final class ItemTrackListener
  implements StreamInfoTask.TrackListener
{
  final AudioItem item;
  final Audio71286 owner;

  ItemTrackListener(Audio71286 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int status)
  {
    if ((status == StreamInfoTask.ERROR_CONTENT_TYPE) || (status == StreamInfoTask.ERROR_BAD_HTML))
      this.owner.lastBadHtml = url;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    this.owner.showTrackInfo(this.item, trackMetadata);
  }
}
