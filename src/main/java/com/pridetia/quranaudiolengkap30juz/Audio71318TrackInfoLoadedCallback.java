/*
 * Answers a lookup for Audio71318. It removes dialog 3, clears currentTask and pendingItem, and
 * sets title and description from the item. Artist, year and album come from the TrackInfo. It
 * then blanks Shoutcast, resets the scroll position and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71318TrackInfoLoadedCallback
    implements TrackInfoCallback {

  Audio71318TrackInfoLoadedCallback(Audio71318 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // A null trackinfo blanks artist, year and album, so values left over from an earlier item
    // never show.
    if(trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoYear = trackinfo.year;
      owner.trackInfoAlbum = trackinfo.album;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoYear = "";
      owner.trackInfoAlbum = "";
    }
    // Shoutcast is cleared whether or not a TrackInfo came back.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio71318 owner;
  final AudioItem item;
}
