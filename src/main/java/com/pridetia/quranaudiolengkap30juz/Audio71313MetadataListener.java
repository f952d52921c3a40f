/*
 * Listener for a StreamInfoTask that passes the received metadata to the activity's showTrackInfo,
 * together with the media item it was built for.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71313MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71313 activity;
    final AudioItem mediaItem;

    Audio71313MetadataListener(Audio71313 activity, AudioItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this.activity.showTrackInfo(this.mediaItem, trackmetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only content-type and bad-HTML errors store their message in lastErrorHtml; every other
        // error code is ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastErrorHtml = message;
        }
    }
}
