/*
 * Callback that fills Audio71309's info fields when a TrackInfo result arrives and then shows
 * dialog 2. It first closes dialog 3 and nulls trackInfoTask and pendingTrackItem. Title and
 * description always come from audioItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71309TrackInfoResultHandler implements TrackInfoCallback {
	Audio71309TrackInfoResultHandler(Audio71309 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
        // A null trackinfo blanks artist, album and year, the same as Audio71309TrackInfoFallback;
        // Shoutcast is blanked in both cases.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The fields must all be set before the dialog is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio71309 activity;
	private final AudioItem audioItem;
}
