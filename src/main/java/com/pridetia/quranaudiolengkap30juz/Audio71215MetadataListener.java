/*
 * Forwards metadata fetched for one AudioItem to the owner's showTrackInfo; content-type and
 * bad-HTML errors save the uri in lastBadHtml, and other error codes are ignored.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71215MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71215 owner;
	final AudioItem item;

	Audio71215MetadataListener(Audio71215 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code) {
		if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
			owner.lastBadHtml = uri;
	}
}
