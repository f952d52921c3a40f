package com.pridetia.quranaudiolengkap30juz;

final class Audio71270MetadataListener
	implements StreamInfoTask.TrackListener {

	Audio71270MetadataListener(Audio71270 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = html;
	}

	final Audio71270 this$0;
	final AudioItem item;
}
