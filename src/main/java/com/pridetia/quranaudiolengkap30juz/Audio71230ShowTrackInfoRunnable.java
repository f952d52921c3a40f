/*
 * Runnable that opens the track-info dialog for one item without any fetched data. It sets the
 * same values as the loaded callback's null branch: dialog 3 is removed, the task and pending item
 * are cleared, non-item fields are blanked and dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71230ShowTrackInfoRunnable
implements Runnable
{
    final AudioItem item;

    Audio71230ShowTrackInfoRunnable(Audio71230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info that shows only the item's title and description.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio71230 audio;
}
