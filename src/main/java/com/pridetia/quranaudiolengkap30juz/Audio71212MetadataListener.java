/*
 * Ties one Audio71212 item to a stream-info request, so the result reaches showTrackInfo along
 * with that item.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards fetched metadata for one item to its activity and records which request URL failed.
 */
final class Audio71212MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212MetadataListener(Audio71212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String requestURL, int code) {
        // Both cases do the same thing, so only these two error codes set lastBadHtml, each
        // replacing the last uri; any other code passes through the switch without effect.
        switch(code) {
            case StreamInfoTask.ERROR_CONTENT_TYPE:
                activity.lastBadHtml = requestURL;
                break;
            case StreamInfoTask.ERROR_BAD_HTML:
                activity.lastBadHtml = requestURL;
                break;
        }
    }
}
