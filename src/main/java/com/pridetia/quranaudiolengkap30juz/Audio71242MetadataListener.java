package com.pridetia.quranaudiolengkap30juz;

/**
 * Listener tied to one AudioItem; track details are passed to audio together with that item.
 */
final class Audio71242MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71242 audio;
    final AudioItem item;

    Audio71242MetadataListener(Audio71242 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    /**
     * Other error codes are ignored, and lastBadHtml keeps its earlier value.
     */
    @Override
    public final void onError(String html, int trackError) {
        // keep the response only for these error codes
        if (trackError == StreamInfoTask.ERROR_CONTENT_TYPE || trackError == StreamInfoTask.ERROR_BAD_HTML) {
            audio.lastBadHtml = html;
        }
    }
}
