package com.pridetia.quranaudiolengkap30juz;

/**
 * Listener tied to a single AudioItem. It passes that item along with the downloaded metadata.
 */
final class Audio71236MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71236 this$0;
    final AudioItem item;

    Audio71236MetadataListener(Audio71236 this$0, AudioItem audioItem) {
        super();

        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata aTrackMetadata) {
        this$0.showTrackInfo(this.item, aTrackMetadata);
    }

    @Override
    public final void onError(String aStr, int someInt) {
        // Keep the response text for status codes -3 and -1.
        if ((-3 == someInt) || (-1 == someInt)) {
            // Other status codes leave lastBadHtml as it was.
            this$0.lastBadHtml = aStr;
        }

        return;
    }
}
