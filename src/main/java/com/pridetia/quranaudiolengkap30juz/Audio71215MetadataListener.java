package com.pridetia.quranaudiolengkap30juz;

final class Audio71215MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71215 owner;
	final AudioItem item;

	Audio71215MetadataListener(Audio71215 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String publish_html, int code) {
		// Only codes -3 and -1 store the returned html; other codes are ignored.
		if(code == -3 || code == -1)
			owner.lastBadHtml = publish_html;
	}
}
