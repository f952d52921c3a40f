package com.pridetia.quranaudiolengkap30juz;

final class Audio71276MetadataListener implements StreamInfoTask.TrackListener
{
    final Audio71276 owner;
    final AudioItem item;

    Audio71276MetadataListener(Audio71276 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastFailedUrl. Other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastFailedUrl = s;
    }
}
