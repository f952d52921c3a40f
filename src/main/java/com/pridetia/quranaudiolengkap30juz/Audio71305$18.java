package com.pridetia.quranaudiolengkap30juz;

final class Audio71305$18
    implements Runnable
{

    final Audio71305 activity;
    final AudioItem item;

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are all set to empty strings.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio71305.access$5300(activity);
        Audio71305.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio71305.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71305$18(Audio71305 audio71305, AudioItem audioitem)
    {
        activity = audio71305;
        item = audioitem;
    }
}
