/*
 * Passes a StreamInfoTask result for one captured item to an Audio71299: metadata goes to
 * showTrackInfo with that item, and an error with either listed code stores the given string in
 * lastFailedUrl.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71299MetadataListener
		implements StreamInfoTask.TrackListener {
	final AudioItem item;
	final Audio71299 audio;

	Audio71299MetadataListener(Audio71299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failed URL; every other code is ignored.
		if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
			audio.lastFailedUrl = url;
		}
	}
}
