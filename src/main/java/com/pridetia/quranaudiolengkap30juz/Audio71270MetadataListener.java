/*
 * Binds one AudioItem to a StreamInfoTask metadata fetch for Audio70. Correction: for Audio71270.
 * onMetadata hands the result and that item to showTrackInfo, and onError may store the error text
 * in the activity's lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71270MetadataListener
	implements StreamInfoTask.TrackListener {

	Audio71270MetadataListener(Audio71270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
			activity.lastBadHtml = html;
	}

	final Audio71270 activity;
	final AudioItem item;
}
