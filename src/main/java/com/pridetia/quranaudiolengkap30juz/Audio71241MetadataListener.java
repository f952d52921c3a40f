package com.pridetia.quranaudiolengkap30juz;

final class Audio71241MetadataListener
    implements StreamInfoTask.TrackListener
{
    
    Audio71241MetadataListener(Audio71241 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Passes the resolved metadata, together with the captured item, back to the owner.
        owner.loadTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message on the owner; other codes are dropped.
        if(i == -3 || i == -1)
            owner.lastFailedHtml = s;
    }

    private final Audio71241 owner;
    private final AudioItem item;
}
