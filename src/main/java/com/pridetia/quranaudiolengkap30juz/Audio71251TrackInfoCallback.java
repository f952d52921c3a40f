package com.pridetia.quranaudiolengkap30juz;

final class Audio71251TrackInfoCallback implements TrackInfoCallback {
    final Audio71251 owner;
    final AudioItem item;

    Audio71251TrackInfoCallback(Audio71251 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    /**
     * The running lookup and the pending item are cleared first. A null result sets artist, album
     * and year to empty strings instead of keeping values from an earlier track.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
        this.owner.trackInfoArtist = trackInfo.artist;
        this.owner.trackInfoAlbum = trackInfo.album;
        this.owner.trackInfoYear = trackInfo.year;
      }
      else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
}
