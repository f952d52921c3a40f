package com.pridetia.quranaudiolengkap30juz;

final class Audio71304MetadataListener
        implements StreamInfoTask.TrackListener

{
    final Audio71304 owner;
    final AudioItem item;


    Audio71304MetadataListener(Audio71304 audio71304, AudioItem audioitem)
    {
        owner = audio71304;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 record the URL in lastHtml. All other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }
}
