/*
 * Fills Audio71256's trackInfo fields from an optional TrackInfo and the item, then shows dialog
 * 2. metadataTask and pendingItem are cleared right after dialog 3 is removed, before any field is
 * written.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71256TrackInfoLoadedCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fields are filled before the dialog opens, so dialog 2 shows the new values.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and year; a non-null one is copied field by
        // field, so its own null fields pass through.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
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

    final Audio71256 activity;
    final AudioItem item;

    Audio71256TrackInfoLoadedCallback(Audio71256 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
