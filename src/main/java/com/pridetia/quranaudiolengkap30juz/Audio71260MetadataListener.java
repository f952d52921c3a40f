/*
 * Hands StreamInfoTask results for one AudioItem to Audio71260: metadata goes to showTrackInfo,
 * and the uri argument from two error codes is saved in lastBadHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71260MetadataListener implements StreamInfoTask.TrackListener {

    Audio71260MetadataListener(Audio71260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        if(code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
            audio.lastBadHtml = uri;
    }

    final AudioItem item;
    final Audio71260 audio;
}
