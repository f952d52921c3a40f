package com.pridetia.quranaudiolengkap30juz;

final class Audio71211TrackMetadataListener implements StreamInfoTask.TrackListener {
	Audio71211TrackMetadataListener(Audio71211 audio, AudioItem item) {
		this.audio= audio;
		this.item= item;
	}
	final Audio71211 audio;
	final AudioItem item;
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}
	@Override
	public final void onError(String rawResponse, int errorCode) {
		// Only error codes -3 and -1 keep the raw response. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml= rawResponse;
		}
	}
}
