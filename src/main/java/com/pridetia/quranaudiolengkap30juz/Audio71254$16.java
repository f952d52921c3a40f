package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata download listener bound to one Audio71254 and the item being fetched.
 */
final class Audio71254$16
 implements MetadataDownloader.DownloadListener
{
    final Audio71254 activity;
    final AudioItem item;

    Audio71254$16( Audio71254 audiomanagecloudstreamer,  AudioItem audioitem)
    {
        activity = audiomanagecloudstreamer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded( TrackMetadata trackmetadata)
    {
        Audio71254.access$3300(activity, item, trackmetadata);
    }

    @Override
    public final void onResponse( String s, int i)
    {
        // Only codes -3 and -1 keep the raw response in lastLoadedHtml; all others are ignored.
        if(i == -3 || i == -1)
            activity.lastLoadedHtml = s;
    }
}
