/*
 * Hands the stream info result for one AudioItem to its Audio71241 owner: metadata is passed with
 * the item to loadTrackInfo, and only ERROR_CONTENT_TYPE or ERROR_BAD_HTML errors store the html
 * in lastFailedHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71241MetadataListener
    implements StreamInfoTask.TrackListener
{
    
    Audio71241MetadataListener(Audio71241 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.loadTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastFailedHtml = html;
    }

    private final Audio71241 owner;
    private final AudioItem item;
}
