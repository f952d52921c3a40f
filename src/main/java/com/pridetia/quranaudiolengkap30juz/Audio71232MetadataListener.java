package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata listener bound to one activity and one item.
 */
final class Audio71232MetadataListener
    implements StreamInfoTask.TrackListener
{
    final Audio71232 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    Audio71232MetadataListener(Audio71232 audio71232, AudioItem audioitem)
    {
        activity = audio71232;
        item = audioitem;
    }
}
