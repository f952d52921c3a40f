package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata listener tied to one AudioItem; the loaded metadata is shown for that item.
 */
final class Audio71237MetadataListener
        implements StreamInfoTask.TrackListener {

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the HTML. Other codes leave lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
    final Audio71237 owner;

    Audio71237MetadataListener(Audio71237 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }
    final AudioItem item;
}
