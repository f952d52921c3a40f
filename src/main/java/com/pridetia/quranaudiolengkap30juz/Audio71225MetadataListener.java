package com.pridetia.quranaudiolengkap30juz;

final class Audio71225MetadataListener implements
		StreamInfoTask.TrackListener {

	private final /* synthetic */ AudioItem val$item;

	Audio71225MetadataListener(Audio71225 audio71225, AudioItem audioItem) {
		this.outer = audio71225;
		this.val$item = audioItem;
	}

	/**
	 * On a new track callback. Update track info
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.val$item, metadata);
	}

	/**
	 * On failure to get track metadata
	 */
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html in outer.lastHtml; any other code is
		// ignored.
		switch (code) {
		case -3:
		case -1:
			this.outer.lastHtml = html;
			break;

		}
	}
	private final /* synthetic */ Audio71225 outer;
}
