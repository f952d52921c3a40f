/*
 * Listener that forwards metadata for one AudioItem to Audio71310.showTrackInfo and records the
 * failing text in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71310MetadataListener
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    /**
     * Other codes return without touching lastBadHtml, so it keeps whatever an earlier error
     * stored.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Keep the fetched text for error codes -3 and -1.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastBadHtml = html;
    }

    Audio71310MetadataListener(Audio71310 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio71310 owner;
    final AudioItem item;
}
