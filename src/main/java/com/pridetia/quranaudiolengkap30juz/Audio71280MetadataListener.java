/*
 * Receives stream lookup results for one AudioItem and reports them to the owning Audio71280.
 * Metadata goes to showTrackInfo with the captured item, and two error codes update lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71280MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71280 owner;
    final AudioItem item;

    Audio71280MetadataListener(Audio71280 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Keeps the message text only for codes -3 and -1; every other error is ignored here.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
        {
            // A later matching error overwrites the text kept from an earlier one.
            owner.lastBadHtml = message;
        }
    }
}
