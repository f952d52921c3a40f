/*
 * Forwards track metadata for one AudioItem to the Audio71258 activity; on content-type or
 * bad-HTML errors it stores the failing URL in lastHtml, and it ignores other errors.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackDownloadListener implements StreamInfoTask.TrackListener {
	final Audio71258 activity;
	final AudioItem item;

	TrackDownloadListener(Audio71258 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
			case StreamInfoTask.ERROR_CONTENT_TYPE:
			case StreamInfoTask.ERROR_BAD_HTML:
				activity.lastHtml = url;
				break;
		}
	}
}
