package com.pridetia.quranaudiolengkap30juz;

/**
 * Passes metadata fetched for one item to the activity.
 */
final class Audio71245MetadataTrackListener implements StreamInfoTask.TrackListener
{
    final Audio71245 activity;
    final AudioItem item;

    Audio71245MetadataTrackListener (final Audio71245 audio, final AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata (TrackMetadata trackMetadata)
    {
        activity.showTrackInfo (item, trackMetadata);
    }

    @Override
    public final void onError (final String metadataSource, final int metadataTask)
    {
        // Only codes -3 and -1 record the source as lastMetadataUrl. Other codes are ignored.
        if (metadataTask == -3 || metadataTask == -1)
        {
            activity.lastMetadataUrl = metadataSource;
        }
    }
}
