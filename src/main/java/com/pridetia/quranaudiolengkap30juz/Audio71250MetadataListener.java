/*
 * Bridges a StreamInfoTask for one AudioItem back to an Audio71250: metadata goes to
 * onShoutcastInfoReady together with that item, and the text from two error codes is kept in
 * lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71250MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71250 activity;
    final AudioItem item;

    Audio71250MetadataListener(Audio71250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if ((errorCode == StreamInfoTask.ERROR_CONTENT_TYPE) || (errorCode == StreamInfoTask.ERROR_BAD_HTML)) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.onShoutcastInfoReady(this.item, metadata);
    }
}
