/*
 * Listener for a StreamInfoTask: metadata for its AudioItem goes to onTrackInfoLoaded, and
 * selected errors keep their text in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71294MetadataTrackListener implements StreamInfoTask.TrackListener {

	final Audio71294 outer;
	final AudioItem item;
	
	Audio71294MetadataTrackListener(final Audio71294 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		// Only these two codes record the text. Other codes are ignored.
		if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
			outer.lastBadHtml = lastBadHtml;
		}
	}
}
