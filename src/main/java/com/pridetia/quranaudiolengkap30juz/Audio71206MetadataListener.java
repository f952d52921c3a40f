package com.pridetia.quranaudiolengkap30juz;

final class Audio71206MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other error code is ignored here.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio71206MetadataListener(Audio71206 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

}
