/*
 * Fills Audio71227's track-info fields once a lookup for the captured AudioItem finishes: it
 * clears trackInfoTask and pendingTrackItem, takes title and description from the item and the
 * rest from the result, and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71227TrackInfoLoadedCallback implements TrackInfoCallback {
    
    Audio71227TrackInfoLoadedCallback(Audio71227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. The scroll position is reset only after
        // every field has been set.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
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
        // showDialog(2) comes last because Activity.showDialog runs onPrepareDialog on each show,
        // so every field is already set by then.
        audio.showDialog(2);
    }

    final Audio71227 audio;
    final AudioItem item;
}
