package com.pridetia.quranaudiolengkap30juz;

final class Audio71206TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two do not overlap.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings, not left from a
        // previous track.
        if(trackinfo != null)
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
        // Set before showDialog(2) so the showing flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio71206TrackInfoLoadedCallback(Audio71206 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
