/*
 * Callback that turns a TrackInfo result for one item into the owner's info fields and shows
 * dialog 2, after closing dialog 3 and nulling trackInfoTask and pendingTrack.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71310TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // With trackinfo null, artist, album and year are blanked, matching
        // Audio71310ShowTrackInfoRunnable; title, description and the blank Shoutcast come out the
        // same either way.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio71310TrackInfoLoadedCallback(Audio71310 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio71310 owner;
    final AudioItem item;
}
