package com.pridetia.quranaudiolengkap30juz;

/**
 * Handles the result of resolving the captured item.
 */
final class Audio71291MetadataListener implements StreamInfoTask.TrackListener {
  final Audio71291 this$0;
  final AudioItem val$item;

  Audio71291MetadataListener(Audio71291 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    this$0.showTrackInfo(val$item, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML. Other errors are dropped here.
    if (errorCode == -3 || errorCode == -1) {
      this$0.lastBadHtml = html;
    }
  }
}
