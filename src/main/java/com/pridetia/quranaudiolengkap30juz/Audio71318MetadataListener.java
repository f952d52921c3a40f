package com.pridetia.quranaudiolengkap30juz;

final class Audio71318MetadataListener
    implements StreamInfoTask.TrackListener {

  Audio71318MetadataListener(Audio71318 audio71318, AudioItem audioItem) {
    owner = audio71318;
    item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    owner.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 keep their message in lastBadHtml; every other error is dropped.
    if (i == -3 || i == -1) {
      owner.lastBadHtml = s;
    }
  }

  final Audio71318 owner;
  final AudioItem item;
}
