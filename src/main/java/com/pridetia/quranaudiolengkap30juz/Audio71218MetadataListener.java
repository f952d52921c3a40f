package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes metadata to the owner. Only error codes -3 and -1 keep the returned html; other codes are
 * ignored.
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
	public final void onError(String html, int responseCode) {
	
		if(responseCode == -3 || responseCode == -1) {

			owner.lastHtml = html;

		}

	}

}
