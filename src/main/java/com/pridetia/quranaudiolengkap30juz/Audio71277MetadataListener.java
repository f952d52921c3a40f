package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog once metadata arrives.
 */
final class Audio71277MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71277 activity;
	final AudioItem item;

	Audio71277MetadataListener(Audio71277 audio71277, AudioItem audioitem) {
		super();
		activity = audio71277;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.showTrackInfoDialog(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message text as lastHtml; other errors are ignored.
		if (i == -3 || i == -1)
			activity.lastHtml = s;
	}
}
