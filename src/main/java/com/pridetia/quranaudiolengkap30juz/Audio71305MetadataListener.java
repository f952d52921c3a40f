/*
 * Listener that forwards stream metadata for one AudioItem to Audio71305.showTrackInfo and, on
 * failure, stores the uri in lastBadHtml for two error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71305MetadataListener
    implements StreamInfoTask.TrackListener
{

    final Audio71305 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // The switch returns at once for any code other than ERROR_CONTENT_TYPE or ERROR_BAD_HTML,
        // so lastBadHtml keeps its earlier value.
        switch (code)
        {
        default:
            return;

        case StreamInfoTask.ERROR_CONTENT_TYPE: 
        case StreamInfoTask.ERROR_BAD_HTML: 
            activity.lastBadHtml = uri;
            break;
        }
    }

    Audio71305MetadataListener(Audio71305 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
