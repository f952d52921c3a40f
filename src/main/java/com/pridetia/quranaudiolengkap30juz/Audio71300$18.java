package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 for the item without track info: title and description come from the item, and
 * every other field is empty.
 */
final class Audio71300$18 implements Runnable {

    Audio71300$18(Audio71300 audio71300, AudioItem audioitem) {
        owner = audio71300;
        item = audioitem;
    }

    final Audio71300 owner;

    final AudioItem item;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio71300.access$5300(owner);
        // Unlike Audio71300$17, access$5500 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Audio71300.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio71300.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
