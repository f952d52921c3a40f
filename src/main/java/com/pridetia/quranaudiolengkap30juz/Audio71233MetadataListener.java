package com.pridetia.quranaudiolengkap30juz;

final class Audio71233MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71233 this$0;

    final AudioItem val$item;

    Audio71233MetadataListener(Audio71233 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata param)
    {
        this$0.showTrackInfo(val$item, param);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record s. Every other error code is ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
