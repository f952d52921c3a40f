/*
 * Receives stream lookup results for one AudioItem. Metadata goes to the owner's showTrackInfo
 * together with the captured item, and errors can only update owner.lastFailedUrl.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71276MetadataListener implements StreamInfoTask.TrackListener
{
    final Audio71276 owner;
    final AudioItem item;

    Audio71276MetadataListener(Audio71276 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Passes the item captured at construction, not whatever the owner has selected now.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only error codes -3 and -1 record the URL in lastFailedUrl. Other codes are ignored.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastFailedUrl = uri;
    }
}
