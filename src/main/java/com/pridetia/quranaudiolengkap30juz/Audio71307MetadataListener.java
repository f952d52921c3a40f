/*
 * Binds one activity and one track for a StreamInfoTask. onMetadata passes the metadata, with the
 * captured track, to activity.showTrackInfo. onError stores the given html in lastBadHtml only for
 * the content-type and bad-HTML codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71307MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71307 activity;
    final AudioItem track;

    Audio71307MetadataListener(Audio71307 activity,  AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.track, metadata);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the page in lastBadHtml. Other errors leave the earlier
        // value.
        if (reason == StreamInfoTask.ERROR_CONTENT_TYPE || reason == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBadHtml = html;
        }
    }
}
