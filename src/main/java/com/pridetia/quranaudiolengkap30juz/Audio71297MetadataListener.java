/*
 * Listener for a StreamInfoTask: metadata for its AudioItem goes to showTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71297MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71297 audio;
	final AudioItem item;

	Audio71297MetadataListener( Audio71297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata trackmetadata) {
		audio.showTrackInfo( item, trackmetadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only content-type and bad-HTML errors store the string in lastBadHtml. Other codes are
		// ignored.
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
			audio.lastBadHtml = uri;
	}
}
