/*
 * Sends metadata for the captured item to showTrackInfo. On error, it keeps the message text for
 * only two codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71282MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71282 owner;
	final AudioItem item;
	Audio71282MetadataListener(final Audio71282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// ERROR_CONTENT_TYPE and ERROR_BAD_HTML fall through to the same store into lastBadHtml.
		// Because there is no default case, other codes do nothing.
		switch (errorCode) {
		case StreamInfoTask.ERROR_CONTENT_TYPE:
		case StreamInfoTask.ERROR_BAD_HTML:
			owner.lastBadHtml = errorMessage;
			break;
		}
	}
}
