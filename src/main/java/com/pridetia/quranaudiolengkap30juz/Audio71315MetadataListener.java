/*
 * Passes the fetched metadata for one item to Audio71315.showTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71315MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71315 activity;
	final AudioItem item;

	Audio71315MetadataListener(final Audio71315 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		// Only ERROR_CONTENT_TYPE and ERROR_BAD_HTML keep the text in lastBadHtml. Any other code
		// leaves the field unchanged.
		switch (code) {
			case StreamInfoTask.ERROR_CONTENT_TYPE:
			case StreamInfoTask.ERROR_BAD_HTML: {
				activity.lastBadHtml = lastBadHtml;
			}
		}
	}
}
