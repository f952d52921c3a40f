/*
 * Listener for one item's stream lookup on Audio71230. onMetadata hands the metadata and the bound
 * item to showTrackInfo, while onError only records the uri for ERROR_CONTENT_TYPE and
 * ERROR_BAD_HTML failures.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71230MetadataListener
implements StreamInfoTask.TrackListener
{
    final AudioItem item;

    Audio71230MetadataListener(Audio71230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri in lastBadHtml. Other codes are ignored.
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            audio.lastBadHtml = uri;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    final Audio71230 audio;
}
