/*
 * Routes Audio71206's stream-info results for a single item: metadata goes to showTrackInfo with
 * that item, and a content-type or bad-HTML error leaves the failing uri in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71206MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastBadHtml = uri;
    }

    Audio71206MetadataListener(Audio71206 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

}
