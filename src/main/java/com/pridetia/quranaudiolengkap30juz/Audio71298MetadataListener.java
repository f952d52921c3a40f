/*
 * Receives the StreamInfoTask result for one captured item on behalf of an Audio71298. Metadata is
 * passed with that item to showTrackInfo, and an error with ERROR_CONTENT_TYPE or ERROR_BAD_HTML
 * stores the returned text in lastHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71298MetadataListener implements StreamInfoTask.TrackListener
{
    final Audio71298 owner;
    final AudioItem item;
    
    Audio71298MetadataListener(Audio71298 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only results -3 and -1 store the text in lastHtml; other results leave it unchanged.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastHtml = uri;
    }
}
