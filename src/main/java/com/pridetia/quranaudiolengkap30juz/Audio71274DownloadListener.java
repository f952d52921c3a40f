/*
 * Receives stream-info callbacks for one AudioItem on behalf of an Audio71274. Metadata is passed
 * to showTrackInfo with that item, and a URI that failed with a content-type or bad-HTML error is
 * kept in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71274DownloadListener implements StreamInfoTask.TrackListener
{

    final Audio71274 audio;
    final AudioItem item;

    Audio71274DownloadListener(Audio71274 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
        {
            audio.lastBadHtml = uri;
        }
    }
}
