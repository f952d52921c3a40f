/*
 * Ties stream-info callbacks to one AudioItem: metadata is passed with that item to showTrackInfo,
 * and content-type or bad-HTML errors record the uri in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71221MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71221 activity;
    final AudioItem item;

    Audio71221MetadataListener(Audio71221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
    @Override
    public final void onError(String uri, int statusCode) {
        // Any other status code is dropped.
        if (statusCode == StreamInfoTask.ERROR_CONTENT_TYPE || statusCode == StreamInfoTask.ERROR_BAD_HTML) {
            activity.lastBadHtml = uri;
        }
    }
}
