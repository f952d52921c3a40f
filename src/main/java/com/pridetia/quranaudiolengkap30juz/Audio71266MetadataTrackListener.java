/*
 * Relays a StreamInfoTask result for one AudioItem to its Audio71266 owner: metadata goes to
 * showTrackInfo with that item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71266MetadataTrackListener implements StreamInfoTask.TrackListener {
    Audio71266MetadataTrackListener(final Audio71266 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int error)
    {
        // Other codes are ignored. These two overwrite lastFailedUrl, which then holds the string
        // from the latest such failure.
        if (error == StreamInfoTask.ERROR_CONTENT_TYPE || error == StreamInfoTask.ERROR_BAD_HTML) {
            owner.lastFailedUrl = url;
        }
    }

    //
    // ----- Data Members -----
    //

    final Audio71266 owner;         // enclosing Audio71266 instance
    final AudioItem item;
}
