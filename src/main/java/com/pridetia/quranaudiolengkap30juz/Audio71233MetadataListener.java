/*
 * Listener for one item's metadata lookup on Audio71233. A result goes to showTrackInfo with the
 * bound item, and only ERROR_CONTENT_TYPE or ERROR_BAD_HTML errors leave a trace, as the uri in
 * lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71233MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71233 activity;

    final AudioItem item;

    Audio71233MetadataListener(Audio71233 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri. Every other error code is ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            activity.lastBadHtml = uri;
        }
    }
}
