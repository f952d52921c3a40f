/*
 * Relays a StreamInfoTask result for one AudioItem to its Audio71262 owner and passes metadata on
 * with that item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71262MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71262 activity;
    final AudioItem item;

    Audio71262MetadataListener(Audio71262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Other codes are ignored. For these two, lastHtml is overwritten with the latest message.
        if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
            this.activity.lastHtml = message;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
