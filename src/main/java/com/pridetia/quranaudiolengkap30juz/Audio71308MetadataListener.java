package com.pridetia.quranaudiolengkap30juz;

final class Audio71308MetadataListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308MetadataListener(Audio71308 audio71308, AudioItem audioItem) {
        this.activity = audio71308;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfoWrapper(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -3 and -1 replace the activity's lastBadHtml. Any other code is
        // ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
