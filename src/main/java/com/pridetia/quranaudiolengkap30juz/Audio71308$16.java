package com.pridetia.quranaudiolengkap30juz;

final class Audio71308$16 implements TrackMetadataLoader.TrackListener {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308$16(Audio71308 audio71308, AudioItem audioItem) {
        this.activity = audio71308;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio71308.access$3300(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 replace the activity's statusMessage. Any other code is
        // ignored.
        if (i == -3 || i == -1) {
            this.activity.statusMessage = str;
        }
    }
}
