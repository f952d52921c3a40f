package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards metadata fetched for one item to the owner.
 */
final class Audio71234MetadataListener implements StreamInfoTask.TrackListener {

    final AudioItem item;
    final Audio71234 owner;

    Audio71234MetadataListener(Audio71234 quran, AudioItem audioitem) {
        owner = quran;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the returned text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
