/*
 * Runnable that fills the activity's track info fields from an AudioItem alone and shows dialog 2.
 * It closes dialog 3, nulls metadataTask and pendingTrackItem, takes title and description from
 * the item, and blanks artist, album, year and Shoutcast.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71302ShowTrackInfoRunnable
    implements Runnable
{
    final Audio71302 audio;
    final AudioItem item;

    Audio71302ShowTrackInfoRunnable(Audio71302 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll position starts again at 0 for each item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
