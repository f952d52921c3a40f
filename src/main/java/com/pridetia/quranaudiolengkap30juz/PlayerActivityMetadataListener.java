package com.pridetia.quranaudiolengkap30juz;

// Receives the results of a track metadata request.
final class PlayerActivityMetadataListener implements StreamInfoTask.TrackListener
{
	final PlayerActivity outer;
	final AudioItem item;
	
	PlayerActivityMetadataListener(PlayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		// The metadata is passed on with the item this listener was created for.
		this.outer.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Keep the uri for these two error codes.
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
			// Other error codes are ignored. A later uri replaces an earlier one.
			this.outer.lastBadHtml = uri;
		}
	}
}
