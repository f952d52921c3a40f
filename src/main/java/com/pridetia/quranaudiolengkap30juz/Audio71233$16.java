package com.pridetia.quranaudiolengkap30juz;

final class Audio71233$16 implements MetadataFetchTask.TrackListener {

    final Audio71233 this$0;

    final AudioItem val$item;

    Audio71233$16(Audio71233 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata param)
    {
        Audio71233.access$3300(this$0, val$item, param);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // Only codes -3 and -1 record s. Every other error code is ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
