/*
 * Ties a metadata fetch to one AudioItem on Audio71232: onMetadata passes that item and the
 * metadata to showTrackInfo, while onError records the uri only for two error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71232MetadataListener
    implements StreamInfoTask.TrackListener
{
    final Audio71232 activity;
    final AudioItem item;

    @Override
    public final void onError(String uri, int code)
    {
        // Only error codes -3 and -1 keep the uri in lastBadHtml; other codes are ignored.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            activity.lastBadHtml = uri;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    /**
     * Both fields are final, so one listener serves exactly one item.
     */
    Audio71232MetadataListener(Audio71232 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
