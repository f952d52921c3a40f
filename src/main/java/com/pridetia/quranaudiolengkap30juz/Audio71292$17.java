package com.pridetia.quranaudiolengkap30juz;

final class Audio71292$17 implements TrackInfoListener
{

    final Audio71292 outer;
    final AudioItem item;



    Audio71292$17(Audio71292 audio71292, AudioItem audioitem)
    {
        outer = audio71292;
        item = audioitem;
    }

	@Override
    public void onTrackInfoReceived(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackTitle = item.title;

        // Use the parsed track info if available
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackShoutcast = "";

        outer.trackDescription = item.description;

        // The fields are filled in before prepareTrackInfoDialog() and showDialog(2) run.
        outer.updateTrackInfoFields();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        
    }

}
