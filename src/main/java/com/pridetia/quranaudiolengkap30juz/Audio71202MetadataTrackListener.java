/*
 * Receives StreamInfoTask results for one audio item: metadata goes to the owner's showTrackInfo
 * with the item given at construction, and some errors leave their uri on the owner.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71202MetadataTrackListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Audio71202 audio;

    Audio71202MetadataTrackListener(Audio71202 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int responseCode) {
        // Only these two codes store the uri; any other code is dropped and lastHtml keeps its
        // value.
        if (responseCode == StreamInfoTask.ERROR_CONTENT_TYPE || responseCode == StreamInfoTask.ERROR_BAD_HTML) {
            this.audio.lastHtml = uri;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }
}
