/*
 * Forwards StreamInfoTask metadata for one AudioItem to Audio71256.showTrackInfo together with
 * that item; onError keeps the uri argument in lastHtml for two error codes and does nothing for
 * others.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71256MetadataListener implements StreamInfoTask.TrackListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        switch(code)
        {
        case StreamInfoTask.ERROR_CONTENT_TYPE: 
        case StreamInfoTask.ERROR_BAD_HTML: 
            activity.lastHtml = uri;
            break;

        default:
            break;
        }
    }

    final Audio71256 activity;
    final AudioItem item;


    Audio71256MetadataListener(Audio71256 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
