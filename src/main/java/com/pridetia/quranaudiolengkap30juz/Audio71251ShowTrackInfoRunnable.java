/*
 * Shows track info for one AudioItem without looked-up metadata. It removes dialog 3, clears the
 * owner's lookup state, takes title and description from the item, blanks the other fields, then
 * opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71251ShowTrackInfoRunnable implements Runnable {
    final Audio71251 owner;
    final AudioItem item;

    Audio71251ShowTrackInfoRunnable(Audio71251 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
}
