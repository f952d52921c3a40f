package com.pridetia.quranaudiolengkap30juz;

final class Audio71318ShowTrackInfoRunnable
    implements Runnable {

  Audio71318ShowTrackInfoRunnable(Audio71318 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fallback with no track info: only the title and description are kept, and every other field is
    // cleared before the dialog opens.
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoYear = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio71318 owner;
  final AudioItem item;
}
