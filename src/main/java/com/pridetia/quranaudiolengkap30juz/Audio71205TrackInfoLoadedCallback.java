/*
 * Completes Audio71205's track-info request for one item: removes dialog 3, drops the loader and
 * pending item, copies title and description from the item and the tag fields from the result,
 * resets trackInfoScrollY, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71205TrackInfoLoadedCallback
implements TrackInfoCallback {

Audio71205TrackInfoLoadedCallback(Audio71205 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

/**
 * A null trackInfo still shows dialog 2, with artist, album and year blank. The Shoutcast field is
 * always cleared.
 */
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoLoader = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
    } else
    {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set just before showDialog(2), once every field above has its value.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}

final Audio71205 owner;
final AudioItem item;
}
