package com.pridetia.quranaudiolengkap30juz;

final class Audio71318$18
    implements Runnable {

  Audio71318$18(Audio71318 audio71318, AudioItem audioItem) {
    owner = audio71318;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Fallback with no track info: only the name and URL are kept, and every other field is
    // cleared before the dialog opens.
    owner.removeDialog(3);
    Audio71318.access$5300(owner);
    Audio71318.access$5500(owner);
    owner.infoName = item.name;
    owner.infoArtist = "";
    owner.infoTitle = "";
    owner.infoAlbum = "";
    owner.infoComment = "";
    owner.infoUrl = item.url;
    Audio71318.access$5100(owner);
    owner.showingInfo = true;
    owner.showDialog(2);
  }

  final Audio71318 owner;
  final AudioItem item;
}
