/*
 * Listener bound to one Audio71263 item. Metadata goes to showTrackInfo, and failures only record
 * the response text.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71263MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71263 audio;
    final AudioItem item;

    Audio71263MetadataListener(Audio71263 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackData) {
        // Passes the item captured at construction, so the result stays tied to the item that was
        // requested.
        audio.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String response, int code) {
        // Only responses with code -3 or -1 are kept in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            audio.lastBadHtml = response;
        }
    }
}
