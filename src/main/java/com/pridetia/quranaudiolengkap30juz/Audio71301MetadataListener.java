/*
 * Listener for a StreamInfoTask: metadata for its AudioItem goes to the outer activity's
 * showTrackInfo, and selected errors are kept in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71301MetadataListener
    implements StreamInfoTask.TrackListener
{

    final Audio71301 outer;
    final AudioItem item;

    Audio71301MetadataListener(Audio71301 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String errorMessageHtml, int code)
    {
        // Only these two codes store the text. Any other code leaves lastBadHtml unchanged.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
        {
            outer.lastBadHtml = errorMessageHtml;
        }
    }
}
