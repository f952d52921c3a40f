package com.pridetia.quranaudiolengkap30juz;

/**
 * Bound to one item: a download is forwarded with that item. Failures with code -3 or -1 keep the
 * returned text in lastBadHtml; other codes are ignored.
 */
final class Audio71314MetadataListener implements StreamInfoTask.TrackListener {

	final Audio71314 this$0;
	final AudioItem val$item;

	Audio71314MetadataListener(Audio71314 audio71314, AudioItem audioitem) {
		this.this$0 = audio71314;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this.this$0.showTrackInfo(this.val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			this.this$0.lastBadHtml = s;
	}
}
