/*
 * Stream-info listener that passes metadata to the owner's showTrackInfo for its item and records
 * failing URIs.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71216TrackListener implements StreamInfoTask.TrackListener {
    final Audio71216 owner;
    final AudioItem item;

    Audio71216TrackListener(Audio71216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only content-type and bad-HTML errors overwrite lastBadHtml with the URI; other codes
        // are ignored.
        if(errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastBadHtml = uri;
    }
}
