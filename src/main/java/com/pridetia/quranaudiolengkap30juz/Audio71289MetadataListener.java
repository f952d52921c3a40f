/*
 * Forwards metadata for the captured item to showTrackInfo, while onError acts on only two codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71289MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71289 owner;
    final AudioItem item;

    Audio71289MetadataListener(Audio71289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // For the content-type and bad-HTML codes, the first argument replaces lastBadHtml; any
        // other code leaves it unchanged.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE
                || code == StreamInfoTask.ERROR_BAD_HTML) {
            owner.lastBadHtml = html;
        }
    }
}
