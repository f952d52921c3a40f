/*
 * Relays metadata to showTrackInfoDialog, paired with the item given at construction.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71277MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71277 activity;
	final AudioItem item;

	Audio71277MetadataListener(Audio71277 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.showTrackInfoDialog(item, trackmetadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only the content-type and bad-HTML codes store the first argument in lastHtml; any other
		// code changes nothing.
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
			activity.lastHtml = uri;
	}
}
