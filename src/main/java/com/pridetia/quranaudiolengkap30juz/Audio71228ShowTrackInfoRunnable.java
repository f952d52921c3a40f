/*
 * Clears Audio71228's pending track-info task and item, removes dialog 3 and then opens dialog 2
 * for one AudioItem. Only the item's title and description are filled in; artist, album, year and
 * shoutcast become empty and the scroll position goes back to the top.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71228ShowTrackInfoRunnable implements Runnable {
    final Audio71228 owner;
    final AudioItem item;

    Audio71228ShowTrackInfoRunnable(Audio71228 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.infoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
