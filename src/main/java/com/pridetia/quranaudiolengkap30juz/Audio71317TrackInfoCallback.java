/*
 * Answers a track info lookup for Audio71317. It removes dialog 3, clears runningTask and
 * pendingItem, and copies the item's title and description. Artist, album and year come from
 * trackInfo, or are blank when it is null. Shoutcast is blanked and the scroll position is reset
 * before dialog 2 opens.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71317TrackInfoCallback implements TrackInfoCallback {
    final Audio71317 outer;
    final AudioItem item;

    Audio71317TrackInfoCallback(Audio71317 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.runningTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
