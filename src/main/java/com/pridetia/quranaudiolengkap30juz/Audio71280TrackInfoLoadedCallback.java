/*
 * Takes a TrackInfo result for the captured item, fills Audio71280's trackInfo fields and shows
 * dialog 2. Dialog 3 and trackInfoTask are cleared at the start, and pendingItem only at the end.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71280TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71280 owner;
    final AudioItem item;

    Audio71280TrackInfoLoadedCallback(Audio71280 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // On a null result, the three metadata fields are blanked instead of being left from the
        // last item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every track shown starts with its scroll offset at 0.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
