package com.pridetia.quranaudiolengkap30juz;

/** 
 * Listener for downloading a playlist item's track info.
 */
final class Audio71283MetadataListener implements StreamInfoTask.TrackListener {
	final Audio71283 audio;
	final AudioItem item;

	Audio71283MetadataListener(Audio71283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Uses the item captured when the request was made, not whatever is current now.
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int status) {
		// keep the html of the failed response for these statuses
		if (status == StreamInfoTask.ERROR_CONTENT_TYPE || status == StreamInfoTask.ERROR_BAD_HTML) {
			// Other statuses leave the earlier saved html unchanged.
			audio.lastBadHtml = html;
		}
	}
}
