package com.pridetia.quranaudiolengkap30juz;

final class Audio71250MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71250 this$0;
    final AudioItem val$item;

    Audio71250MetadataListener(Audio71250 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Forwards the metadata together with the item this listener was created for.
        this.this$0.onShoutcastInfoReady(this.val$item, metadata);
    }
}
