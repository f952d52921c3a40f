/*
 * Listener for a StreamInfoTask that passes the metadata for one AudioItem to showTrackInfo and
 * records the content of selected errors.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71302MetadataListener implements StreamInfoTask.TrackListener
{
    final Audio71302 audio;
    final AudioItem item;

    Audio71302MetadataListener(Audio71302 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String content, int code)
    {
        // Only content-type and bad-HTML errors set lastBadHtml. Other codes leave it unchanged.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
        {
            audio.lastBadHtml = content;
        }
    }
}
