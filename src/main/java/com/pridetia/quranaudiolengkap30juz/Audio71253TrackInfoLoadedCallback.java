/*
 * Turns an optional TrackInfo for one item into Audio71253's trackInfo fields, then opens the
 * track info dialog by its named constant after removing the getting-track-info one. Title and
 * description always come from the item; the result supplies only artist, album and year.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71253TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio71253 audio;
    final AudioItem item;

    Audio71253TrackInfoLoadedCallback(Audio71253 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio71253.AUDIO_DIALOG_GETTING_TRACK_INFO_ID);

		audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // When trackInfo is null the three fields are blanked, so none of the previous values are
        // kept.
        if ( trackInfo != null )
        {
        	audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
		}
        else
        {
        	audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
		}
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

		// pendingItem is cleared after showingTrackInfo is set, and the dialog is shown last, once
		// all fields are filled.
		audio.pendingItem = null;
        audio.showDialog(Audio71253.AUDIO_DIALOG_TRACK_INFO_ID);
    }
}
