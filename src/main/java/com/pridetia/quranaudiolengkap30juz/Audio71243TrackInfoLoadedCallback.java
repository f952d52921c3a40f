/*
 * Turns one AudioItem and its TrackInfo result into the owner's track info dialog: dialog 3 is
 * closed, trackInfoTask and pendingTrackInfoItem are cleared, the fields are set and dialog 2 is
 * opened.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71243TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71243 owner;
	final AudioItem item;
    Audio71243TrackInfoLoadedCallback(Audio71243 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	this.owner.removeDialog(3);
    	this.owner.trackInfoTask = null;
    	this.owner.pendingTrackInfoItem = null;
    	
    	this.owner.trackInfoTitle = this.item.title;
    	
    	// A null trackInfo still opens the dialog; artist, album and year then become empty
    	// strings.
    	if(trackInfo != null) {
    		this.owner.trackInfoArtist = trackInfo.artist;
    		this.owner.trackInfoAlbum = trackInfo.album;
    		this.owner.trackInfoYear = trackInfo.year;
    	} else {
    		this.owner.trackInfoArtist = "";
    		this.owner.trackInfoAlbum = "";
    		this.owner.trackInfoYear = "";
    	}
    	
    	this.owner.trackInfoShoutcast = "";
    	this.owner.trackInfoDescription = this.item.description;
        	
    	this.owner.trackInfoScrollY = 0;
        
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
}
