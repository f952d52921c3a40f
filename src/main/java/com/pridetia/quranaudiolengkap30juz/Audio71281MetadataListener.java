/*
 * Passes metadata for the item given at construction straight to showTrackInfo. Errors only touch
 * lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71281MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71281 owner;
    final AudioItem item;
    Audio71281MetadataListener(Audio71281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }
    @Override
    public final void onError(String html, int errorCode) {
        // For the content-type or bad-HTML codes, the first argument replaces lastBadHtml; other
        // codes are ignored.
        if ((errorCode == StreamInfoTask.ERROR_CONTENT_TYPE) || (errorCode == StreamInfoTask.ERROR_BAD_HTML))
            owner.lastBadHtml = html;
    }
}
