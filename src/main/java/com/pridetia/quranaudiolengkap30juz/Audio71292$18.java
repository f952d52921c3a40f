package com.pridetia.quranaudiolengkap30juz;

final class Audio71292$18 implements Runnable
{

    final Audio71292 outer;
    final AudioItem item;



    Audio71292$18(Audio71292 audio71292, AudioItem audioitem)
    {
        outer = audio71292;
        item = audioitem;
    }

	@Override
    public void run()
    {
        // This fallback shows only the item's title and description. Every other field is blank.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike the listener version, the dialog is prepared here before the fields are set.
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
