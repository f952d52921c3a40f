package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the item's own title and description with all fetched fields empty. Unlike the track info
 * callback, this refreshes the dialog before the fields are filled.
 */
final class Audio71243$18 implements Runnable {
	final Audio71243 owner;
	final AudioItem item;
    Audio71243$18(Audio71243 holder, AudioItem passedItem) {
        this.owner = holder;
	    this.item = passedItem;
	}
	
	@Override
	public final void run() {
	    this.owner.removeDialog(3);
	    Audio71243.resetTrackInfoViews(this.owner);                			
	    Audio71243.updateTrackInfoDialog(this.owner);                		
	    this.owner.trackInfoTitle = this.item.title;                		
	    this.owner.trackInfoArtist = "";                		
	    this.owner.trackInfoAlbum = "";
	    this.owner.trackInfoYear = "";     
	    this.owner.trackInfoShoutcast = "";                		
	    this.owner.trackInfoDescription = 
	            this.item.description;                		                
	    Audio71243.bindTrackInfo(this.owner);                		                
	    this.owner.showingTrackInfo = true;
	    this.owner.showDialog(2);
	}
}
