/*
 * Takes a finished track-info lookup for Audio71233: dialog 3 is removed, pendingTask and
 * pendingItem are nulled, title and description come from the item, and artist, album and year
 * come from the result before dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71233TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71233 activity;

    final AudioItem item;

    Audio71233TrackInfoLoadedCallback(Audio71233 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // When trackinfo is null, these three fields are set to empty strings.
        if (trackinfo != null) {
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
