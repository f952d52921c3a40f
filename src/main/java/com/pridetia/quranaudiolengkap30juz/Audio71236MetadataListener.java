/*
 * Passes metadata for the captured AudioItem to Audio71236.showTrackInfo; on failure the uri is
 * kept in lastBadHtml only when the code is -3 or -1, which are checked as literals.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71236MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71236 activity;
    final AudioItem item;

    Audio71236MetadataListener(Audio71236 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Keep the uri for status codes -3 and -1.
        if ((-3 == code) || (-1 == code)) {
            activity.lastBadHtml = uri;
        }

        return;
    }
}
