package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards metadata together with the item captured when this listener was created.
 */
final class Audio71261MetadataListener
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL; any other code leaves lastMetadataUrl
        // unchanged.
        if (i == -3 || i == -1)
        {
            this$0.lastMetadataUrl = s;
        }
    }

    final Audio71261 this$0;
    final AudioItem val$item;

    Audio71261MetadataListener(Audio71261 audio71261, AudioItem audioitem)
    {
        this$0 = audio71261;
        val$item = audioitem;
    }
}
