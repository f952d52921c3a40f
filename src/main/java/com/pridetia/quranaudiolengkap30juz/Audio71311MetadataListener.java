/*
 * Tied to one AudioItem, a successful fetch hands the metadata and that item to the activity's
 * showTrackInfo. A failure only sets lastErrorHtml, and only for ERROR_CONTENT_TYPE or
 * ERROR_BAD_HTML.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71311MetadataListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Audio71311 activity;

    Audio71311MetadataListener(Audio71311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the message in lastErrorHtml. Any other error is ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            // Overwrites any earlier text, so only the latest matching error is kept.
            this.activity.lastErrorHtml = html;
        }
    }
}
