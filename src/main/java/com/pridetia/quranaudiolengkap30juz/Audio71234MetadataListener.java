/*
 * Routes a metadata fetch for the captured AudioItem to Audio71234.showTrackInfo, and on failure
 * keeps the uri in lastBadHtml only for the content-type and bad-HTML error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71234MetadataListener implements StreamInfoTask.TrackListener {

    final AudioItem item;
    final Audio71234 owner;

    Audio71234MetadataListener(Audio71234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri in lastBadHtml. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            // A later qualifying error replaces this uri.
            owner.lastBadHtml = uri;
        }
    }
}
