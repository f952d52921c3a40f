/*
 * Gives Audio71318.showTrackInfo the metadata for its item. On an error it keeps the text only for
 * two codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71318MetadataListener
    implements StreamInfoTask.TrackListener {

  Audio71318MetadataListener(Audio71318 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    owner.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String html, int code) {
    // Other codes leave lastBadHtml untouched.
    if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
      owner.lastBadHtml = html;
    }
  }

  final Audio71318 owner;
  final AudioItem item;
}
