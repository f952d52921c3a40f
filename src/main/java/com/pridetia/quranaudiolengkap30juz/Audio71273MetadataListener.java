/*
 * Forwards the outcome of one StreamInfoTask metadata fetch to Audio71273, passing metadata to
 * showTrackInfo with the listener's item and keeping some error messages in lastMetadataHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71273MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71273     activity;
    /**
     * Fixed at construction, so the result is always paired with the item the fetch was started
     * for.
     */
    final AudioItem      item;

    @Override
    final public void onMetadata(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    final public void onError(final String lastErrorMessage, final int lastErrorType) {
        // Only error types -3 and -1 keep their message as lastMetadataHtml; other errors are
        // ignored.
        if (lastErrorType == StreamInfoTask.ERROR_CONTENT_TYPE || lastErrorType == StreamInfoTask.ERROR_BAD_HTML) {
            activity.lastMetadataHtml = lastErrorMessage;
        }
    }

    Audio71273MetadataListener(final Audio71273 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
