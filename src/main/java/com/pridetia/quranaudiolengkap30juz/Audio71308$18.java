package com.pridetia.quranaudiolengkap30juz;

final class Audio71308$18 implements Runnable {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308$18(Audio71308 audio71308, AudioItem audioItem) {
        this.activity = audio71308;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info arrives: only title and path are filled, the other fields
        // are left blank, and infoReady is set before dialog 2.
        this.activity.removeDialog(3);
        Audio71308.access$5300(this.activity);
        Audio71308.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio71308.access$5100(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
