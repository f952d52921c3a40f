package com.pridetia.quranaudiolengkap30juz;

final class Audio71307MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71307 this$0;
    final AudioItem val$track;

    Audio71307MetadataListener(Audio71307 audio,  AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$track, metadata);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the page in lastBadHtml. Other errors leave the earlier
        // value.
        if (reason == -3 || reason == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
