package com.pridetia.quranaudiolengkap30juz;

/**
 * Holds the AudioItem it was created for, so each metadata result is applied to that item.
 */
final class Audio71220MetadataListener implements StreamInfoTask.TrackListener {

	Audio71220MetadataListener(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata m) {
		activity.showTrackInfo(this.item, m);
	}

	@Override
	public final void onError(String message, int details) {
		// only these two error codes keep the message
		if (details == -3 || details == -1)
			activity.lastBadHtml = message;
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
