/*
 * Reports the stream info outcome for one AudioItem back to its Audio71244 owner. Metadata is
 * passed with the stored item to showTrackInfo; on an error, only ERROR_CONTENT_TYPE and
 * ERROR_BAD_HTML overwrite the owner's lastFailedUrl, and any other status leaves it as it was.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71244TrackMetadataListener implements StreamInfoTask.TrackListener {

	///////////////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////////////
	
	private final Audio71244 owner;
	
	private final AudioItem item;
	
	///////////////////////////////////////////////////////////////////////////////////
	// Construction and setup
	///////////////////////////////////////////////////////////////////////////////////

	Audio71244TrackMetadataListener(Audio71244 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Overridable methods
	///////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item fixed at construction is sent along so the result stays tied to the track this
		// listener was created for.
		owner.showTrackInfo(item, metadata);
	}
	

	@Override
	public final void onError(String url, int status) {
		// remember the URL for these two statuses
		if ((status == StreamInfoTask.ERROR_CONTENT_TYPE) || (status == StreamInfoTask.ERROR_BAD_HTML)) {
			owner.lastFailedUrl = url;
		}
		// end remember the URL for these two statuses
	}

}
