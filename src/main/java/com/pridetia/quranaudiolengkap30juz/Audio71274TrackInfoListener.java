package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills audio's info fields for item from looked-up track info, then shows dialog 2.
 */
final class Audio71274TrackInfoListener
    implements TrackInfoCallback
{

    final Audio71274 audio;
    final AudioItem item;

    Audio71274TrackInfoListener(Audio71274 audio71274, AudioItem audioitem)
    {
        audio = audio71274;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio71274.access$5300(audio);
        audio.infoTitle = item.title;
        // Null track info sets artist, album and year to empty strings, so no earlier values
        // remain.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio71274.access$5100(audio);
        audio.infoDialogRequested = true;
        Audio71274.access$5500(audio);
        audio.showDialog(2);
    }
}
