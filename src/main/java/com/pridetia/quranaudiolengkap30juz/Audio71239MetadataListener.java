/*
 * Forwards a stream info lookup for one AudioItem to its Audio71239 owner: metadata goes to
 * showTrackInfo with the stored item; ERROR_CONTENT_TYPE or ERROR_BAD_HTML store the url in
 * lastBadHtml, others are dropped.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71239MetadataListener
	implements StreamInfoTask.TrackListener {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239MetadataListener(Audio71239 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.ERROR_CONTENT_TYPE
				|| code == StreamInfoTask.ERROR_BAD_HTML) {
			owner.lastBadHtml = url;
		}
	}
}
