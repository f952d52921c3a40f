/*
 * Forwards StreamInfoTask results for one item to the owner. Metadata goes to showTrackInfo, and
 * the uri of a content-type or bad-HTML error goes to lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71217MetadataListener implements StreamInfoTask.TrackListener {
	
	final Audio71217 activity;
	final AudioItem item;
	
	Audio71217MetadataListener(Audio71217 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
        // The item bound at construction is passed along with the metadata.
        activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the uri in lastBadHtml; other codes are ignored.
		if (code != StreamInfoTask.ERROR_CONTENT_TYPE) {
			if (code != StreamInfoTask.ERROR_BAD_HTML) {
				return;
			}
		}
		activity.lastBadHtml = uri;
	}
}
