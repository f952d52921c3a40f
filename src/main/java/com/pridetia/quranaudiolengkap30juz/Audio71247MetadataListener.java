/*
 * Passes the stream info outcome for one AudioItem to outer: metadata reaches showTrackInfo with
 * the stored item, and ERROR_CONTENT_TYPE or ERROR_BAD_HTML errors save the html in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71247MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71247 outer;
	final AudioItem item;
	Audio71247MetadataListener(Audio71247 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == StreamInfoTask.ERROR_CONTENT_TYPE || error == StreamInfoTask.ERROR_BAD_HTML) {
			outer.lastBadHtml = html;
		}
	}
}
