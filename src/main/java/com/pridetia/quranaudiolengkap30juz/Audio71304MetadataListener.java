package com.pridetia.quranaudiolengkap30juz;

final class Audio71304MetadataListener
        implements StreamInfoTask.TrackListener

{
    final Audio71304 owner;
    final AudioItem item;


    Audio71304MetadataListener(Audio71304 owner, AudioItem item)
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
        // Only failure codes -3 and -1 record the URL in lastHtml. All other codes are ignored.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            owner.lastHtml = uri;
    }
}
