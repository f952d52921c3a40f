/*
 * Receives stream metadata and errors for one AudioItem on behalf of Audio71228: metadata goes to
 * showTrackInfo together with the item, and for content-type or bad-HTML errors the uri is saved
 * in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71228DownloadListener implements StreamInfoTask.TrackListener {
    final Audio71228 owner;
    final AudioItem item;

    Audio71228DownloadListener(Audio71228 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

    @Override
    public final void onMetadata(TrackMetadata fields) {
        owner.showTrackInfo(item, fields);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only these error statuses keep the uri.
        if (status == StreamInfoTask.ERROR_CONTENT_TYPE
            || status == StreamInfoTask.ERROR_BAD_HTML) {
            owner.lastBadHtml = uri;
        }
    }
}
