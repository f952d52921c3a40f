/*
 * Ties one AudioItem to an Audio71308 activity for a StreamInfoTask. onMetadata forwards the item
 * and the received metadata to showTrackInfoWrapper. onError keeps the html in lastBadHtml only
 * for the content-type and bad-HTML codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71308MetadataListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308MetadataListener(Audio71308 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfoWrapper(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only status codes -3 and -1 replace the activity's lastBadHtml. Any other code is
        // ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBadHtml = html;
        }
    }
}
