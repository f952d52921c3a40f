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
		this.outer.removeDialog(3);
		this.outer.freeCurrentListeners();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
        // Only the item's own title and description are known, so every other field is cleared.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
	}
}
