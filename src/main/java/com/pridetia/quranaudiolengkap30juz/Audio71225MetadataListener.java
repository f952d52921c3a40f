package com.pridetia.quranaudiolengkap30juz;

final class Audio71225MetadataListener implements
		StreamInfoTask.TrackListener {

	private final /* synthetic */ AudioItem item;

	Audio71225MetadataListener(Audio71225 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * On a new track callback. Update track info
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	/**
	 * On failure to get track metadata
	 */
	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri in outer.lastHtml; any other code is
		// ignored.
		switch (code) {
		case StreamInfoTask.ERROR_CONTENT_TYPE:
		case StreamInfoTask.ERROR_BAD_HTML:
			this.outer.lastHtml = uri;
			break;

		}
	}
	private final /* synthetic */ Audio71225 outer;
}
