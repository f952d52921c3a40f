package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes metadata to the owner. Only ERROR_CONTENT_TYPE and ERROR_BAD_HTML keep the uri; other
 * codes are ignored.
 */
final class Audio71218MetadataListener implements StreamInfoTask.TrackListener {

	final AudioItem item;

	final Audio71218 owner;

	Audio71218MetadataListener(Audio71218 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		
		owner.onTrackInfoLoaded(item, metadata);

	}

	@Override
	public final void onError(String uri, int responseCode) {
	
		if(responseCode == StreamInfoTask.ERROR_CONTENT_TYPE || responseCode == StreamInfoTask.ERROR_BAD_HTML) {

			owner.lastHtml = uri;

		}

	}

}
