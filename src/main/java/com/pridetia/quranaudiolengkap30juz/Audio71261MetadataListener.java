/*
 * Relays a StreamInfoTask result for one AudioItem back to its Audio71261 owner.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71261MetadataListener
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Pairs the metadata with the item fixed at construction.
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Other error codes are ignored. These two overwrite lastMetadataUrl, so it holds the
        // string from the latest such failure.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
        {
            activity.lastMetadataUrl = uri;
        }
    }

    final Audio71261 activity;
    final AudioItem item;

    Audio71261MetadataListener(Audio71261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
