package com.pridetia.quranaudiolengkap30juz;

final class Audio71206$18 implements Runnable {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a track info callback with no info: only title and path come from the
        // item, and every other field is empty.
        owner.removeDialog(3);
        Audio71206.access$5300(owner);
        Audio71206.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio71206.access$5100(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }

    Audio71206$18(Audio71206 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

}
