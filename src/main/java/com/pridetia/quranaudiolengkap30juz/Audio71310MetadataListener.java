package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards fetched metadata to the owner for the item captured at construction. Errors other than
 * codes -3 and -1 are ignored.
 */
final class Audio71310MetadataListener
    implements StreamInfoTask.TrackListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the fetched text for error codes -3 and -1.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio71310MetadataListener(Audio71310 audio7131, AudioItem audioitem)
    {
        owner = audio7131;
        item = audioitem;
    }

    final Audio71310 owner;
    final AudioItem item;
}
