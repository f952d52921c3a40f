package com.pridetia.quranaudiolengkap30juz;

final class Audio71202MetadataTrackListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Audio71202 audio;

    Audio71202MetadataTrackListener(Audio71202 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String fetchedText, int responseCode) {
        // Only response codes -1 and -3 keep the fetched text. Any other code leaves lastHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastHtml = fetchedText;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the metadata, along with the item it was requested for, back to the activity.
        this.audio.showTrackInfo(this.item, metadata);
    }
}
