/*
 * Forwards metadata for the captured item to showTrackInfo, and on error keeps the first argument
 * in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71278MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71278 outer;
	final AudioItem item;

	Audio71278MetadataListener(Audio71278 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String message, int status) {
		// Only the content-type and bad-HTML statuses are recorded; other statuses leave
		// lastBadHtml as it was.
		if ((status == StreamInfoTask.ERROR_CONTENT_TYPE) || (status == StreamInfoTask.ERROR_BAD_HTML)) {
			outer.lastBadHtml = message;
		}
	}
}
