package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info from the item alone, with artist, album and year blank. Unlike
 * Audio71253TrackInfoLoadedCallback, it clears pendingItem before setting the fields.
 */
final class Audio71253ShowTrackInfoTask implements Runnable
{
	final Audio71253 audio;
    final AudioItem item;

    Audio71253ShowTrackInfoTask(Audio71253 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio71253.AUDIO_DIALOG_GETTING_TRACK_INFO_ID);

		audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio71253.AUDIO_DIALOG_TRACK_INFO_ID);
    }
}
