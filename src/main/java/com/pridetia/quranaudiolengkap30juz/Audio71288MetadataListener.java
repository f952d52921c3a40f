/*
 * Binds one AudioItem to an Audio71288 activity: metadata opens its track info dialog, and the
 * error text for selected error codes is saved on the activity.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71288MetadataListener implements StreamInfoTask.TrackListener {
  final Audio71288 activity;
  final AudioItem item;

  Audio71288MetadataListener(Audio71288 activity,final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    // The item stored at construction goes with the metadata, so the dialog describes the track
    // that made the request.
    activity.showTrackInfoDialog(item, metadata);
  }

  @Override
  public final void onError(final String html, final int err) {
    // Only error codes -3 and -1 keep the returned HTML; other codes leave lastBadHtml unchanged.
    if (err == StreamInfoTask.ERROR_CONTENT_TYPE || err == StreamInfoTask.ERROR_BAD_HTML) activity.lastBadHtml = html;
  }
}
