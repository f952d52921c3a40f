/*
 * Hands StreamInfoTask results for one AudioItem to Audio71254: metadata goes to showTrackInfo
 * with that item, and the html from two error codes is stored in lastLoadedHtml; other codes are
 * ignored.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71254MetadataListener
 implements StreamInfoTask.TrackListener
{
    final Audio71254 activity;
    final AudioItem item;

    Audio71254MetadataListener( Audio71254 activity,  AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata( TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError( String html, int errorCode)
    {
        if(errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
            activity.lastLoadedHtml = html;
    }
}
