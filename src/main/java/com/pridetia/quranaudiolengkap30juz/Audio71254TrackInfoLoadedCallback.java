/*
 * Applies an optional TrackInfo for one item to Audio71254 and opens dialog 2. Both infoLoader and
 * pendingInfoItem are cleared before any field is written, then title and description are copied
 * from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71254TrackInfoLoadedCallback
 implements TrackInfoCallback
{
    final Audio71254 activity;
    final AudioItem item;

    Audio71254TrackInfoLoadedCallback( Audio71254 activity,  AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoLoader = null;
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and year; otherwise its values are copied as
        // they are, nulls included.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
