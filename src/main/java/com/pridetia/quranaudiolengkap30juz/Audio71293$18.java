package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio71293$18 implements Runnable {

    final Audio71293 outer;
    final AudioItem item;
   
    
    Audio71293$18(Audio71293 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
        
    }

    /**
     * Sets the same fields as Audio71293$17 does for a null track info: only title and description
     * come from the item, and the rest are blanked.
     */
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoNotification();
        outer.stopTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
