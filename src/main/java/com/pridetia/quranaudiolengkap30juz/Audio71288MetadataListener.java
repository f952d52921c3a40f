package com.pridetia.quranaudiolengkap30juz;

final class Audio71288MetadataListener implements StreamInfoTask.TrackListener {
  final Audio71288 this$0;
  final AudioItem val$item;

  Audio71288MetadataListener(Audio71288 audio,final AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata track) {
    this$0.showTrackInfoDialog(val$item, track);
  }

  @Override
  public final void onError(final String html, final int err) {
    // Only error codes -3 and -1 keep the returned HTML; other codes leave lastBadHtml unchanged.
    if (err == -3 || err == -1) this$0.lastBadHtml = html;
  }
}
