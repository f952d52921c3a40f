/*
 * Hands stream metadata for one item to Audio71211.showTrackInfoDialog, and on a content-type or
 * bad-HTML error keeps the request uri in lastBadHtml; any other code changes nothing.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71211TrackMetadataListener implements StreamInfoTask.TrackListener {
	Audio71211TrackMetadataListener(Audio71211 audio, AudioItem item) {
		this.audio= audio;
		this.item= item;
	}
	final Audio71211 audio;
	final AudioItem item;
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}
	@Override
	public final void onError(String uri, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
			audio.lastBadHtml= uri;
		}
	}
}
