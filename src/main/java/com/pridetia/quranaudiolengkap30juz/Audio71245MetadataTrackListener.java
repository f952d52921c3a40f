/*
 * Sends the stream info outcome for one AudioItem to its Audio71245 activity: metadata goes to
 * showTrackInfo with the stored item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71245MetadataTrackListener implements StreamInfoTask.TrackListener
{
    final Audio71245 activity;
    final AudioItem item;

    Audio71245MetadataTrackListener (final Audio71245 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata (TrackMetadata trackMetadata)
    {
        activity.showTrackInfo (item, trackMetadata);
    }

    @Override
    public final void onError (final String metadataSource, final int errorCode)
    {
        // Codes -3 and -1 store the source in lastMetadataUrl; every other code is ignored and the
        // old value stays.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastMetadataUrl = metadataSource;
        }
    }
}
