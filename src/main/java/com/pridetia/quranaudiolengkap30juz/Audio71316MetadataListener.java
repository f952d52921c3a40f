/*
 * Sends fetched metadata for one item to Audio71316.showTrackInfo and keeps the failure text for
 * some error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71316MetadataListener
    implements StreamInfoTask.TrackListener
{
    final Audio71316 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the text. Every other code leaves lastBadHtml as it was.
        if(-3 == errorCode || -1 == errorCode)
            activity.lastBadHtml = html;
    }

    Audio71316MetadataListener(Audio71316 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
