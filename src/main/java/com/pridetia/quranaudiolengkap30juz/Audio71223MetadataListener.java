/*
 * Passes stream metadata for the AudioItem captured at construction to Audio71223.showTrackInfo; a
 * failed fetch records its uri only for the two error types tested in onError.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71223MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71223 activity;
    final AudioItem item;

    Audio71223MetadataListener(Audio71223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only error types -3 and -1 keep the URL in lastTriedUrl. All other errors are ignored.
        if (errorType == StreamInfoTask.ERROR_CONTENT_TYPE || errorType == StreamInfoTask.ERROR_BAD_HTML) {
            // Each qualifying error overwrites the stored uri, so only the latest failing uri is
            // kept.
            this.activity.lastTriedUrl = uri;
        }
    }
}
