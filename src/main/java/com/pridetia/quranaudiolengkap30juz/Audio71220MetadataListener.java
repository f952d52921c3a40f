/*
 * Hands StreamInfoTask results for one item to the owner. Metadata goes to showTrackInfo, and only
 * content-type or bad-HTML errors store their uri in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71220MetadataListener implements StreamInfoTask.TrackListener {

	Audio71220MetadataListener(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String uri, int code) {
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
			activity.lastBadHtml = uri;
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
