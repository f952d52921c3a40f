/*
 * Listener that hands stream metadata for its AudioItem to Audio71309.showTrackInfo and, on
 * failure, saves the html argument in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71309MetadataListener implements StreamInfoTask.TrackListener
{
    Audio71309MetadataListener(Audio71309 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two error codes store html; any other errorCode keeps the previous
        // lastBadHtml.
        if(errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
        {
            activity.lastBadHtml = html;
        }
    }

    private final Audio71309 activity;
    private final AudioItem audioItem;
}
