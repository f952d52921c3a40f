/*
 * Once the lookup answers, fills Audio71316's track info fields and opens dialog 2, after removing
 * dialog 3 and clearing metadataTask and gettingTrackInfoItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71316TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio71316 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year become "" and are not left null. Only title
        // and description, which come from the item, keep real values.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
        }
        // These assignments run on both paths, all before showDialog(2).
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71316TrackInfoLoadedCallback(Audio71316 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
