/*
 * Connects a StreamInfoTask for one AudioItem to Audio71259: metadata is passed with that item to
 * showTrackInfo, and the html argument from two error codes is kept in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71259MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71259 outer;
    final AudioItem item;

    Audio71259MetadataListener(Audio71259 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            outer.lastBadHtml = html;
    }
}
