/*
 * Forwards the stream info outcome for one AudioItem to its Audio71246 owner: metadata goes to
 * postTrackInfo with the stored track; only ERROR_CONTENT_TYPE or ERROR_BAD_HTML store the html in
 * lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71246TrackMetadataListener implements StreamInfoTask.TrackListener {
	final Audio71246 owner;
	final AudioItem track;

	Audio71246TrackMetadataListener(Audio71246 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.postTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
			owner.lastBadHtml = html;
		}
	}
}
