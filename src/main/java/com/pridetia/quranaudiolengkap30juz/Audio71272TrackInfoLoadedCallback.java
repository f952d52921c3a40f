/*
 * Fills the owner's track-info fields from a TrackInfo result and opens dialog 2. onTrackInfo
 * first closes dialog 3 and clears pendingTask and trackInfoItem. It then takes the title and
 * description from the captured item and the artist, album and year from the result, and sets
 * showingTrackInfo before calling showDialog.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71272TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71272 activity;

    Audio71272TrackInfoLoadedCallback(Audio71272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoItem = null;

        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, and the three fields become empty strings so none
        // keeps a previous track's text.
        if ( trackInfo!=null ) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.showDialog( 2 );
    }


    final AudioItem item;
}
