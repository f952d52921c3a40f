/*
 * Forwards results of a stream info lookup for one audio item to its owner: metadata goes to
 * showTrackInfo, and some errors record the failing uri.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackLoadListener
  implements StreamInfoTask.TrackListener
{
  /**
   * Receives the metadata and the recorded error uri for the item.
   */
  final Audio71271 owner;
  final AudioItem item;

  TrackLoadListener(Audio71271 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only the messages for these two codes are kept
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML))
      this.owner.lastBadHtml = uri;
  }
}
