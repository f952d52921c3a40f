package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio71293ShowTrackInfoRunnable implements Runnable {

    final Audio71293 outer;
    final AudioItem item;
   
    
    Audio71293ShowTrackInfoRunnable(Audio71293 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
        
    }

    /**
     * Sets the same fields as Audio71293TrackInfoLoadedCallback does for a null track info: only title and description
     * come from the item, and the rest are blanked.
     */
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
