package com.pridetia.quranaudiolengkap30juz;

final class Audio71239MetadataListener
	implements StreamInfoTask.TrackListener {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239MetadataListener(Audio71239 audio71239, AudioItem audioitem) {
		owner = audio71239;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int JSON_TOKEN_TYPE) {
		// Only status codes -3 and -1 record the URL. Every other code is ignored, so lastBadHtml
		// keeps its earlier value.
		if (JSON_TOKEN_TYPE == -3
				|| JSON_TOKEN_TYPE == -1) {
			owner.lastBadHtml = url;
		}
	}
}
