package com.pridetia.quranaudiolengkap30juz;

// Shows the track info dialog once the track info is available.
final class PlayerActivityTrackInfoLoadedCallback implements TrackInfoCallback
{
	final PlayerActivity outer;
	final AudioItem item;
	
	PlayerActivityTrackInfoLoadedCallback(PlayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.freeCurrentListeners();
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
        	this.outer.trackArtist = trackInfo.artist;
        	this.outer.trackAlbum = trackInfo.album;
        	this.outer.trackYear = trackInfo.year;
        } else {
        	this.outer.trackArtist = "";
        	this.outer.trackAlbum = "";
        	this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // All fields are set before the view is updated and the dialog is prepared and shown.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
	}
}
