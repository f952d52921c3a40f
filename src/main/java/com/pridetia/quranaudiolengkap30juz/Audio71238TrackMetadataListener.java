package com.pridetia.quranaudiolengkap30juz;

final class Audio71238TrackMetadataListener implements StreamInfoTask.TrackListener {
    final Audio71238 activity;
    final AudioItem item;

    Audio71238TrackMetadataListener(Audio71238 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri on the activity as lastBadHtml. Other errors are
        // ignored.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBadHtml = uri;
        }
    }
}
