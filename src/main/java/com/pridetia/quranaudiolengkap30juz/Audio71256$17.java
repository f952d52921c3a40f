package com.pridetia.quranaudiolengkap30juz;

final class Audio71256$17 implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fields are filled before refreshTrackInfoFields and prepareTrackInfoDialog run, so
        // dialog 2 shows the new values.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio71256 activity;
    final AudioItem item;

    Audio71256$17(Audio71256 audio71256, AudioItem audioitem)
    {
        activity = audio71256;
        item = audioitem;
    }
}
