/*
 * Listener bound to one Audio71240 and one AudioItem. Metadata goes to showTrackInfo with that
 * item; an error stores its first argument in lastBadHtml for the two listed codes only.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71240MetadataListener implements StreamInfoTask.TrackListener
{

    final Audio71240 activity;
    final AudioItem item;

    Audio71240MetadataListener(Audio71240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored.
        if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
        {
            // A later error with either code overwrites lastBadHtml, so only the latest is kept.
            activity.lastBadHtml = html;
        }
    }
}
