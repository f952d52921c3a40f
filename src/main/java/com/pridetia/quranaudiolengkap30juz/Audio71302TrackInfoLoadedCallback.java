/*
 * Callback that receives a TrackInfo for one AudioItem and shows dialog 2 with it. Either branch
 * closes dialog 3, nulls metadataTask and pendingTrackItem, and takes title and description from
 * the item; only artist, album and year come from the TrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71302TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio71302 audio;
    final AudioItem item;

    Audio71302TrackInfoLoadedCallback(Audio71302 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        // A null trackinfo gives the same fields as Audio71302ShowTrackInfoRunnable: artist, album
        // and year are blank, so no earlier item's values stay.
        if(trackinfo != null)
        {
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
            // Shoutcast is blanked in both branches.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        } else
        {
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
}
