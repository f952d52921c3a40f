package com.pridetia.quranaudiolengkap30juz;

final class Audio71269TrackMetadataListener implements StreamInfoTask.TrackListener {
  Audio71269TrackMetadataListener(Audio71269 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    owner.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String html, int code) {
    // Only error codes -1 and -3 keep the failed HTML on the owner; other errors are ignored.
    if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
      owner.lastBadHtml = html;
    }
  }

  private final Audio71269 owner;
  private final AudioItem item;
}
