/*
 * Ends a track-info fetch for one AudioItem. It closes dialog 3 and clears the pending task and
 * item, fills the info fields from the item and the result, then opens dialog 2 scrolled to the
 * top.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71274TrackInfoListener
    implements TrackInfoCallback
{

    final Audio71274 audio;
    final AudioItem item;

    Audio71274TrackInfoListener(Audio71274 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, which gives the same view as
        // Audio71274ShowInfoRunnable.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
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
}
