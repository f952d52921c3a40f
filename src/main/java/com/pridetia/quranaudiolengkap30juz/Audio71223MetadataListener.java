package com.pridetia.quranaudiolengkap30juz;

/**
 * Bound to one item. Received metadata is forwarded to the activity together with that item.
 */
final class Audio71223MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71223 this$0;
    final AudioItem val$item;

    Audio71223MetadataListener(Audio71223 audio71223, AudioItem audioItem) {
        this.this$0 = audio71223;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the URL in lastTriedUrl. All other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            this.this$0.lastTriedUrl = html;
        }
    }
}
