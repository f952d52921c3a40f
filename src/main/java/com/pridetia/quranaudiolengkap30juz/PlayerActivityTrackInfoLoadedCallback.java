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
		this.outer.removeDialog(TrackListActivity.DIALOG_GETTING_TRACK_INFO);
		this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	this.outer.trackInfoArtist = trackInfo.artist;
        	this.outer.trackInfoAlbum = trackInfo.album;
        	this.outer.trackInfoYear = trackInfo.year;
        } else {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are set before the view is updated and the dialog is prepared and shown.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfo();
        this.outer.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
	}
}
