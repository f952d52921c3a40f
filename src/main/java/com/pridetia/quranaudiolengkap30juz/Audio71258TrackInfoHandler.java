package com.pridetia.quranaudiolengkap30juz;

final class Audio71258TrackInfoHandler implements TrackInfoListener {
	final Audio71258 activity;
	final AudioItem item;

	Audio71258TrackInfoHandler(Audio71258 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Title and description always come from item. The fields are refreshed before dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio71258.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null info clears artist, album and year to empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio71258.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio71258.updateTrackInfoView(activity);
		activity.showDialog(2);
	}
}
