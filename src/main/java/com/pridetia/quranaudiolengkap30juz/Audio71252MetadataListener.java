/*
 * Routes a StreamInfoTask result for one AudioItem to Audio71252: metadata goes to showTrackInfo,
 * and the message text of two error codes is stored in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71252MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71252 activity;
	final AudioItem item;
	
	Audio71252MetadataListener(Audio71252 activity, AudioItem item) {
		super();
		this.activity=activity;
		this.item=item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// The return in one case and the break in the other end the same way; codes other than
		// these two change nothing.
		switch (responseCode) {
		default:
			return;
		case StreamInfoTask.ERROR_CONTENT_TYPE:
			activity.lastBadHtml = message;
			return;

		case StreamInfoTask.ERROR_BAD_HTML:
			activity.lastBadHtml = message;
			break;
		}
	}
}
