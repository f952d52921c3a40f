package com.pridetia.quranaudiolengkap30juz;

final class Audio71318$17
    implements TrackInfoListener {

  Audio71318$17(Audio71318 audio71318, AudioItem audioItem) {
    owner = audio71318;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);
    Audio71318.access$5300(owner);
    owner.infoName = item.name;
    // A null trackinfo blanks artist, title and album, so values left over from an earlier item
    // never show.
    if(trackinfo != null) {
      owner.infoArtist = trackinfo.artist;
      owner.infoTitle = trackinfo.title;
      owner.infoAlbum = trackinfo.album;
    } else {
      owner.infoArtist = "";
      owner.infoTitle = "";
      owner.infoAlbum = "";
    }
    owner.infoComment = "";
    owner.infoUrl = item.url;
    Audio71318.access$5100(owner);
    // The info fields are filled before showDialog(2) so the dialog reads current values.
    owner.showingInfo = true;
    Audio71318.access$5500(owner);
    owner.showDialog(2);
  }

  final Audio71318 owner;
  final AudioItem item;
}
