/*
 * Listener that passes metadata for its AudioItem to Audio71306.showTrackInfo and, on error, keeps
 * the badhtml text in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71306MetadataTrackListener implements
		StreamInfoTask.TrackListener {

	Audio71306MetadataTrackListener(final Audio71306 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(final String badhtml, final int errorid) {
		// Any other errorid is ignored and leaves lastBadHtml as it was.
		if (errorid == StreamInfoTask.ERROR_BAD_HTML || errorid == StreamInfoTask.ERROR_CONTENT_TYPE)
			owner.lastBadHtml = badhtml;
	}

	final Audio71306 owner;
	final AudioItem item;
}
