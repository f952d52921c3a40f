package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 for an item with no track info: only the title and URL are filled, and other
 * fields are set empty.
 */
final class Audio71212$18 implements Runnable {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212$18(Audio71212 audio71212, AudioItem audioItem) {
        activity = audio71212;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio71212.access$5300(activity);
        Audio71212.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio71212.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
