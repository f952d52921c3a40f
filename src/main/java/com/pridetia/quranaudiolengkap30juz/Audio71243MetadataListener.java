/*
 * Routes the stream info outcome for one AudioItem to its Audio71243 owner: metadata goes to
 * showTrackInfo with the stored item, and an error updates lastBadHtml only for ERROR_CONTENT_TYPE
 * or ERROR_BAD_HTML.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71243MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71243 owner;
	final AudioItem item;
    Audio71243MetadataListener(Audio71243 owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(String htmlSource, int errorType) {
		// Keep the fetched source for these error types
		if((errorType == StreamInfoTask.ERROR_CONTENT_TYPE) || 
				(errorType == StreamInfoTask.ERROR_BAD_HTML)) {
			this.owner.lastBadHtml = htmlSource;
		}
	}
}
