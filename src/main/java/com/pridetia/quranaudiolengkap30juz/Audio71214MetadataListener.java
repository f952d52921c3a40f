/*
 * Binds stream-info callbacks to one AudioItem: metadata goes to the activity's onTrackInfoReady
 * with that item, and two error codes store the failing URL in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71214MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214MetadataListener(Audio71214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.onTrackInfoReady(this.item, metadata);
    }

    @Override
    public final void onError(String mediaUrl, int err) {
        switch (err) {
            case StreamInfoTask.ERROR_CONTENT_TYPE:
            case StreamInfoTask.ERROR_BAD_HTML:
                this.audio.lastBadHtml = mediaUrl;
                return;
            // Any other error code is ignored, and lastBadHtml keeps its earlier value.
            default:
                return;
        }
    }
}
