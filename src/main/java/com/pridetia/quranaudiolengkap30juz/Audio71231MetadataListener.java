package com.pridetia.quranaudiolengkap30juz;

final class Audio71231MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71231 audio;
    final AudioItem item;

    Audio71231MetadataListener(Audio71231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int status) {
        // Keeps the uri on the activity only for these two status codes; every other
        // failure is ignored.
        if (status == StreamInfoTask.ERROR_CONTENT_TYPE || status == StreamInfoTask.ERROR_BAD_HTML) {
            this.audio.lastBadHtml = uri;
        }
    }
}
