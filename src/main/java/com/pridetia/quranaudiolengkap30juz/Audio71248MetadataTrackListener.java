/*
 * Relays the stream info outcome for one AudioItem to its Audio71248 owner: metadata goes to
 * showTrackInfo with the stored item, and qualifying errors save the html in lastFetchedHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71248MetadataTrackListener implements StreamInfoTask.TrackListener {
	final Audio71248 owner;
	final AudioItem item;

	Audio71248MetadataTrackListener(Audio71248 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the fetched source.
		if(error == StreamInfoTask.ERROR_CONTENT_TYPE || error == StreamInfoTask.ERROR_BAD_HTML) {
			owner.lastFetchedHtml = html;
		}
	}
}
