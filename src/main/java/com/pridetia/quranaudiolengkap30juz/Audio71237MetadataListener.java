/*
 * Relays the outcome of a stream info lookup for one AudioItem to its Audio71237 owner: metadata
 * goes to showTrackInfo, and errors can only update the owner's lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71237MetadataListener
        implements StreamInfoTask.TrackListener {

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The item captured at construction is passed along with the result, tying the metadata to
        // the track this listener was made for.
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int statusCode) {
        // Only codes -3 and -1 keep the uri. Other codes leave lastBadHtml unchanged.
        if (statusCode == StreamInfoTask.ERROR_CONTENT_TYPE || statusCode == StreamInfoTask.ERROR_BAD_HTML) {
            this.owner.lastBadHtml = uri;
        }
    }
    final Audio71237 owner;

    Audio71237MetadataListener(Audio71237 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    final AudioItem item;
}
