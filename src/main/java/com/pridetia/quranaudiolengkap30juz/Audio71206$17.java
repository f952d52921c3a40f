package com.pridetia.quranaudiolengkap30juz;

final class Audio71206$17 implements TrackInfoCallback {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two do not overlap.
        owner.removeDialog(3);
        Audio71206.access$5300(owner);
        owner.infoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings, not left from a
        // previous track.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio71206.access$5100(owner);
        // Set before showDialog(2) so the pending flag is already true when the dialog is built.
        owner.infoDialogPending = true;
        Audio71206.access$5500(owner);
        owner.showDialog(2);
    }

    Audio71206$17(Audio71206 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
