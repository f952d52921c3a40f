/*
 * Track listener bound to one activity and one item. Metadata goes straight to the activity's
 * showTrackInfo with that item, and an ERROR_CONTENT_TYPE or ERROR_BAD_HTML error stores the
 * failing uri.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71229MetadataListener implements StreamInfoTask.TrackListener {
	final AudioItem item;
	final Audio71229 audio;

	Audio71229MetadataListener(final Audio71229 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String uri, final int code) {
		// Only codes -3 and -1 keep the uri as lastBadHtml; other errors are dropped.
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
			audio.lastBadHtml = uri;
		}
	}
}
