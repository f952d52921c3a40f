package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the track info fields of an Audio71254 for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio71254$17
 implements TrackInfoListener
{
    final Audio71254 activity;
    final AudioItem item;

    Audio71254$17( Audio71254 audiomanagecloudstreamer,  AudioItem audioitem)
    {
        activity = audiomanagecloudstreamer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio71254.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty. Title and description always come
        // from the item, and shoutcast is always cleared.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio71254.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio71254.access$5500(activity);
        // Shown last, after every field is set.
        activity.showDialog(2);
    }
}
