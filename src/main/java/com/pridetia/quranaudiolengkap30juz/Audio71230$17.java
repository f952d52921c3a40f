package com.pridetia.quranaudiolengkap30juz;

final class Audio71230$17
implements TrackInfoCallback
{
    final AudioItem item;

    Audio71230$17(Audio71230 audio71230_1, AudioItem audioitem)
    {
        this.audio = audio71230_1;
        item = audioitem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from trackinfo
     * and are blanked when it is null. Dialog 3 is removed before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio71230.resetTrackInfoViews(audio);
        audio.trackTitle = item.title;
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio71230.refreshTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio71230.updateTrackInfoState(audio);
        audio.showDialog(2);
    }

    final Audio71230 audio;
}
