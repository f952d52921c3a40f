package com.pridetia.quranaudiolengkap30juz;

final class Audio71230$18
implements Runnable
{
    final AudioItem item;

    Audio71230$18(Audio71230 audio71230_1, AudioItem audioitem)
    {
        this.audio = audio71230_1;
        item = audioitem;
    }

    /**
     * Fallback with no track info that shows only the item's title and description. Here
     * updateTrackInfoState runs before showingTrackInfo is set.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio71230.resetTrackInfoViews(audio);
        Audio71230.updateTrackInfoState(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio71230.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio71230 audio;
}
