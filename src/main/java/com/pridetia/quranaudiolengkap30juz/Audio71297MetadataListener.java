package com.pridetia.quranaudiolengkap30juz;

/**
 * Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
 */
final class Audio71297MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71297 audio;
	final AudioItem item;

	Audio71297MetadataListener( Audio71297 audiolengkap71297, AudioItem audiolengkap71297_audioitem) {
		audio = audiolengkap71297;
		item = audiolengkap71297_audioitem;
	}

	@Override
	public final void onMetadata( TrackMetadata trackmetadata) {
		audio.showTrackInfo( item, trackmetadata);
	}

	@Override
	public final void onError(java.lang.String s, int i) {
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}
}
