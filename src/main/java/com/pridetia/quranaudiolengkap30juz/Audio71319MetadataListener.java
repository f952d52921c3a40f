/*
 * Forwards metadata for one item to Audio71319.showTrackInfo and records the failure text for two
 * error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71319MetadataListener implements StreamInfoTask.TrackListener {

	Audio71319MetadataListener(Audio71319 outer,
			AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Any code other than these two returns early, so lastBadHtml keeps its old value.
		if (code != StreamInfoTask.ERROR_CONTENT_TYPE && code != StreamInfoTask.ERROR_BAD_HTML) {
			return;
		}
		outer.lastBadHtml = html;
	}

	private final Audio71319 outer;
	private final AudioItem item;

}
