/*
 * Links a metadata fetch to one AudioItem on Audio71227: metadata goes to showTrackInfo together
 * with that item, and a failure stores its uri in lastBadHtml only for the content-type and
 * bad-HTML error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71227MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71227 audio;
    final AudioItem item;
    
    Audio71227MetadataListener(Audio71227 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int errorId) {
		// Only these error codes keep the uri
		if(errorId == StreamInfoTask.ERROR_CONTENT_TYPE || 
				errorId == StreamInfoTask.ERROR_BAD_HTML) {
			audio.lastBadHtml = uri;
		}
	}
}
