package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards metadata fetched for one item back to the outer activity.
 */
final class Audio71204MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71204 outer;

    final AudioItem item;

    Audio71204MetadataListener(Audio71204 audio7120416, AudioItem audioitem) {
        outer = audio7120416;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
	    outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep s in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
