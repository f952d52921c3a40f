/*
 * Listener that sends metadata for its AudioItem to Audio71312.showTrackInfo. For the
 * ERROR_CONTENT_TYPE and ERROR_BAD_HTML codes, it keeps the failing html in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71312MetadataListener implements StreamInfoTask.TrackListener {
  final AudioItem item;
  final Audio71312 activity; 
  
  Audio71312MetadataListener(final Audio71312 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * The item given at construction is paired with each metadata result, so one listener serves one
   * item.
   */
  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html, final int reason) {
    // Only reasons -3 and -1 keep html; other errors leave the previous lastBadHtml in place.
    if (reason == StreamInfoTask.ERROR_CONTENT_TYPE || reason == StreamInfoTask.ERROR_BAD_HTML) {
      activity.lastBadHtml = html;
    }
  }
}
