/*
 * Forwards stream metadata for one AudioItem to Audio71317.showMetadata; on an error it records
 * the URL in lastBadUrl only for ERROR_CONTENT_TYPE or ERROR_BAD_HTML, and ignores other codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackLoadCallback implements StreamInfoTask.TrackListener {
    final Audio71317 outer;
    final AudioItem item;

    TrackLoadCallback(Audio71317 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.showMetadata(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        if ((errorCode == StreamInfoTask.ERROR_CONTENT_TYPE) || (errorCode == StreamInfoTask.ERROR_BAD_HTML))
            outer.lastBadUrl = url;
    }
}
