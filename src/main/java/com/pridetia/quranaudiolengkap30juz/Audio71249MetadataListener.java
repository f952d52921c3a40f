/*
 * Listener tied to one Audio71249 and one item, passing a successful metadata result on to the
 * owner's showTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71249MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71249 owner;
	final AudioItem item;
	
	Audio71249MetadataListener(Audio71249 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item stored at construction is passed with the result, so the info is shown for the
		// item it was requested for.
		this.owner.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only error types -3 and -1 keep the message as lastFailedUrl. Other errors are ignored.
		if ((errorType == StreamInfoTask.ERROR_CONTENT_TYPE) || (errorType == StreamInfoTask.ERROR_BAD_HTML)) {
			this.owner.lastFailedUrl = errorMessage;
		}
	}
}
