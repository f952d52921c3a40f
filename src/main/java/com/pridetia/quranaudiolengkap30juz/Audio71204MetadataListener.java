/*
 * Receives the result of a stream-info request for one item of Audio71204, and hands the metadata
 * to showTrackInfo with that item.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards metadata fetched for one item back to the outer activity.
 */
final class Audio71204MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71204 outer;

    final AudioItem item;

    Audio71204MetadataListener(Audio71204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
	    outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only a content-type or bad-HTML error records the uri, overwriting any earlier one;
        // other codes are ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            outer.lastBadHtml = uri;
    }
}
