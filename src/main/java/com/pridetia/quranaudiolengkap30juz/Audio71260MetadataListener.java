package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata listener bound to one AudioItem. A fetched result is passed back to the activity along
 * with that item.
 */
final class Audio71260MetadataListener implements StreamInfoTask.TrackListener {

    Audio71260MetadataListener(Audio71260 audio71260, AudioItem audioitem) {
        audio = audio71260;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other failures leave the
        // previous value.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final AudioItem item;
    final Audio71260 audio;
}
