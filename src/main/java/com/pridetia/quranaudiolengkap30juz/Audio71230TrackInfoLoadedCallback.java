/*
 * Stores a finished track-info lookup on Audio71230: it removes dialog 3, clears trackInfoTask and
 * pendingItem, copies the item's title and description and the result's artist, album and year,
 * and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71230TrackInfoLoadedCallback
implements TrackInfoCallback
{
    final AudioItem item;

    Audio71230TrackInfoLoadedCallback(Audio71230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio71230 audio;
}
