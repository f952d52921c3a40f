package com.pridetia.quranaudiolengkap30juz;

final class Audio71273MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71273     this$0;
    final AudioItem      val$item;

    @Override
    final public void onMetadata(final TrackMetadata trackMetadata) {
        this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    final public void onError(final String lastErrorMessage, final int lastErrorType) {
        // Only error types -3 and -1 keep their message as lastMetadataHtml; other errors are
        // ignored.
        if (lastErrorType == -3 || lastErrorType == -1) {
            this$0.lastMetadataHtml = lastErrorMessage;
        }
    }

    Audio71273MetadataListener(final Audio71273 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
