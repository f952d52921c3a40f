package com.pridetia.quranaudiolengkap30juz;

/**
 * Listener for one item's download: a success shows that item's track info.
 */
final class Audio71319MetadataListener implements StreamInfoTask.TrackListener {

	Audio71319MetadataListener(Audio71319 audio71319,
			AudioItem audioitem) {
		super();
		outer = audio71319;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
		if (i != -3 && i != -1) {
			return;
		}
		outer.lastBadHtml = s;
	}

	private final Audio71319 outer;
	private final AudioItem item;

}
