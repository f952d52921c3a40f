package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the activity's info fields for one item and then shows dialog 2.
 */
final class Audio71212$17 implements TrackInfoCallback {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212$17(Audio71212 audio71212, AudioItem audioItem) {
        activity = audio71212;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio71212.access$5300(activity);
        activity.infoTitle = item.title;
        // When trackInfo is null, artist, album and genre are set to empty strings, never left
        // from an earlier item.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio71212.access$5100(activity);
        // The flag is set before showDialog so the dialog is built from the fields filled above.
        activity.trackInfoReady = true;
        Audio71212.access$5500(activity);
        activity.showDialog(2);
    }
}
