package com.pridetia.quranaudiolengkap30juz;

final class Audio71298MetadataListener implements StreamInfoTask.TrackListener
{
    final Audio71298 owner;
    final AudioItem item;
    
    Audio71298MetadataListener(Audio71298 audio71298, AudioItem audioitem)
    {
        owner = audio71298;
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
        // Only results -3 and -1 store the text in lastHtml; other results leave it unchanged.
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }
}
