/*
 * Listener that passes metadata for its item to Audio71314.showTrackInfo. On error, only
 * ERROR_CONTENT_TYPE or ERROR_BAD_HTML store the html in lastBadHtml, and other codes change
 * nothing.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71314MetadataListener implements StreamInfoTask.TrackListener {

	final Audio71314 activity;
	final AudioItem item;

	Audio71314MetadataListener(Audio71314 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this.activity.showTrackInfo(this.item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
			this.activity.lastBadHtml = html;
	}
}
