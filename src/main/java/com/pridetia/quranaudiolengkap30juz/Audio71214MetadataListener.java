package com.pridetia.quranaudiolengkap30juz;

final class Audio71214MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214MetadataListener(Audio71214 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.onTrackInfoReady(this.item, metadata);
    }

    @Override
    public final void onError(String mediaUrl, int err) {
        // Only codes -3 and -1 record the failed URL. All other codes are ignored.
        switch (err) {
            case -3:
            case -1:
                this.audio.lastBadHtml = mediaUrl;
                return;
            default:
                return;
        }
    }
}
