package com.pridetia.quranaudiolengkap30juz;

final class Audio71216TrackListener implements StreamInfoTask.TrackListener {
    final Audio71216 owner;
    final AudioItem item;

    Audio71216TrackListener(Audio71216 audio71216, AudioItem audioItem) {
        owner = audio71216;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML on the owner; other errors are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
