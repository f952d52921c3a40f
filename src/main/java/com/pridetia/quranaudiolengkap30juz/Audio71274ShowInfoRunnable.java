package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 for item with only title and path set. The other info fields are cleared.
 */
final class Audio71274ShowInfoRunnable
    implements Runnable
{

    final Audio71274 audio;
    final AudioItem item;

    Audio71274ShowInfoRunnable(Audio71274 audio71274, AudioItem audioitem)
    {
        audio = audio71274;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio71274.access$5300(audio);
        Audio71274.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio71274.access$5100(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
