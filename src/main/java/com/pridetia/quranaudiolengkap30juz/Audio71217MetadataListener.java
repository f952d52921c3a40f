package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards fetched metadata to the activity.
 */
final class Audio71217MetadataListener implements StreamInfoTask.TrackListener {
	
	final Audio71217 this$0;
	final AudioItem val$item;
	
	Audio71217MetadataListener(Audio71217 audio71217activity, AudioItem audioitem) {
		this$0 = audio71217activity;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if (i != -3) {
			if (i != -1) {
				return;
			}
		}
		this$0.lastBadHtml = s;
	}
}
