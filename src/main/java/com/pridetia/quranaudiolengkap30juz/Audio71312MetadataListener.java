package com.pridetia.quranaudiolengkap30juz;

/**
 * Keeps the item so that fetched metadata is applied to the item it was requested for.
 */
final class Audio71312MetadataListener implements StreamInfoTask.TrackListener {
  final AudioItem item;
  final Audio71312 audio71312; 
  
  Audio71312MetadataListener(final Audio71312 audiooptional, final AudioItem mpaudiocompl) {
    this.audio71312 = audiooptional;
    this.item = mpaudiocompl;
  }
  
  @Override
  public final void onMetadata(final TrackMetadata trackMDmmmm) {
    audio71312.showTrackInfo(item, trackMDmmmm);
  }

  @Override
  public final void onError(final String strBad, final int reason) {
    // Only reasons -3 and -1 keep strBad; other errors leave the previous lastBadHtml in place.
    if (reason == -3 || reason == -1) {
      audio71312.lastBadHtml = strBad;
    }
  }
}
