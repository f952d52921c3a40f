package com.pridetia.quranaudiolengkap30juz;

final class Audio71240MetadataListener implements StreamInfoTask.TrackListener
{

    final Audio71240 this$0;
    final AudioItem item;

    Audio71240MetadataListener(Audio71240 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
