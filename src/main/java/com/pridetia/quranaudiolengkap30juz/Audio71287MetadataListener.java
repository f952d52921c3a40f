package com.pridetia.quranaudiolengkap30juz;

final class Audio71287MetadataListener
        implements StreamInfoTask.TrackListener {
    final Audio71287 this$0;
    final AudioItem val$track;

    Audio71287MetadataListener(Audio71287 whichAudio71286_Activity, AudioItem audioitem) {
        this.this$0 = whichAudio71286_Activity;
        this.val$track = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this.this$0.showTrackInfo(this.val$track, trackmetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 record the string in lastBad7Html. Any other code leaves it
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBad7Html = string;
        }
    }
}
