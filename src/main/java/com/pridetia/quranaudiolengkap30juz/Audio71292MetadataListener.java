/*
 * Receives a StreamInfoTask result for one captured item and hands it to the owning Audio71292.
 * Metadata goes to showTrackInfo together with that item, and an error keeps its HTML only for the
 * two listed codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71292MetadataListener implements StreamInfoTask.TrackListener
{

    final Audio71292 outer;
    final AudioItem item;
 

    Audio71292MetadataListener(Audio71292 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
 
	@Override
    public void onMetadata(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

	@Override
    public void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. All other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
        {
            // A later error with either code overwrites the text stored here.
            outer.lastBadHtml = html;
        }
    }

}
