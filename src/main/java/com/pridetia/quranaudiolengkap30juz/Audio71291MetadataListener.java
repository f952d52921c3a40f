/*
 * Listener for a StreamInfoTask: it forwards metadata for its AudioItem to showTrackInfo and keeps
 * the text of selected errors.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71291MetadataListener implements StreamInfoTask.TrackListener {
  final Audio71291 activity;
  final AudioItem item;

  Audio71291MetadataListener(Audio71291 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    activity.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // lastBadHtml is set only for these two error codes. Other failures keep its previous value.
    if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
      activity.lastBadHtml = html;
    }
  }
}
