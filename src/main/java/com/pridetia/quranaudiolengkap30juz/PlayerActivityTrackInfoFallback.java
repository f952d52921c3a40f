/*
 * Closes the progress dialog for track info, then fills the activity's track info with only the
 * item's own title and description, clearing artist, album, year and shoutcast, and shows the
 * track info dialog.
 */
package com.pridetia.quranaudiolengkap30juz;

// Shows the track info dialog with only the item's own title and description.
final class PlayerActivityTrackInfoFallback implements Runnable
{
	final PlayerActivity outer;
	final AudioItem item;
	
	PlayerActivityTrackInfoFallback(PlayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(TrackListActivity.DIALOG_GETTING_TRACK_INFO);
		this.outer.resetTrackInfo();
		this.outer.refreshTrackInfo();
		// The fields are set after resetTrackInfo and refreshTrackInfo, and the views are updated
		// only once all six are set.
		this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
	}
}
