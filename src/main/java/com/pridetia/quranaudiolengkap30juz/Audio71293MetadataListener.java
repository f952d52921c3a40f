/*
 * Forwards the metadata for one AudioItem to the outer activity's showTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Listener that passes downloaded track metadata on to the activity.
 */
final class Audio71293MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71293 outer;
    final AudioItem item;
    
    Audio71293MetadataListener(Audio71293 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
    public final void onError(String lastBadHtmlTemp, int response) {
        // Only the content-type and bad-HTML codes store the text. Any other response code leaves
        // lastBadHtml unchanged.
        if (response == StreamInfoTask.ERROR_CONTENT_TYPE || response == StreamInfoTask.ERROR_BAD_HTML) {
            outer.lastBadHtml = lastBadHtmlTemp;
        }
    }

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
	}
}
