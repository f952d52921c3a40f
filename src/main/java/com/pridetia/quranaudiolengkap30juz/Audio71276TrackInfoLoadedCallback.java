/*
 * Handles a finished track info lookup for one AudioItem. It closes DIALOG_GETTING_TRACK_INFO,
 * clears currentInfoTask, fills the owner's fields from the item and the received info, and then
 * opens DIALOG_TRACK_INFO.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71276TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio71276 owner;

    final AudioItem item;

    Audio71276TrackInfoLoadedCallback(Audio71276 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(Audio71276.DIALOG_GETTING_TRACK_INFO);
        owner.currentInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog. Artist, album and year become empty strings instead
        // of keeping an earlier track's values.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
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
        owner.pendingTrackItem = null;
        owner.showDialog(Audio71276.DIALOG_TRACK_INFO);
    }
}
