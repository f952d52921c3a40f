/*
 * Fallback for Audio71243 that closes dialog 3, clears trackInfoTask and pendingTrackInfoItem,
 * sets the info fields and scroll offset, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the item's own title and description with all fetched fields empty.
 */
final class Audio71243ShowTrackInfoRunnable implements Runnable {
	final Audio71243 owner;
	final AudioItem item;
    Audio71243ShowTrackInfoRunnable(Audio71243 owner, AudioItem item) {
        this.owner = owner;
	    this.item = item;
	}
	
	@Override
	public final void run() {
	    this.owner.removeDialog(3);
	    this.owner.trackInfoTask = null;
	    this.owner.pendingTrackInfoItem = null;
	    this.owner.trackInfoTitle = this.item.title;                		
	    this.owner.trackInfoArtist = "";                		
	    this.owner.trackInfoAlbum = "";
	    this.owner.trackInfoYear = "";     
	    this.owner.trackInfoShoutcast = "";                		
	    this.owner.trackInfoDescription = 
	            this.item.description;                		                
	    this.owner.trackInfoScrollY = 0;
	    // showingTrackInfo and every field are set before showDialog(2), so they hold this item's
	    // values when it runs.
	    this.owner.showingTrackInfo = true;
	    this.owner.showDialog(2);
	}
}
