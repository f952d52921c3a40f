/*
 * Shows an item's info without metadata. It drops the pending metadata task and item, then opens
 * dialog 2 in place of dialog 3, scrolled to the top.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 for item with only title and description set. The other info fields are cleared.
 */
final class Audio71274ShowInfoRunnable
    implements Runnable
{

    final Audio71274 audio;
    final AudioItem item;

    Audio71274ShowInfoRunnable(Audio71274 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before dialog 2 opens, so the two are never shown together.
        audio.removeDialog(3);
        audio.metadataTask = null;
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
}
