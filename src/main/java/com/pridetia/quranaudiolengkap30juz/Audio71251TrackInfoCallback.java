package com.pridetia.quranaudiolengkap30juz;

final class Audio71251TrackInfoCallback implements TrackInfoCallback {
    final Audio71251 owner;
    final AudioItem item;

    Audio71251TrackInfoCallback(Audio71251 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    /**
     * resetTrackInfo runs first, so the fields set afterwards are kept. A null result sets artist,
     * album and year to empty strings instead of keeping values from an earlier track.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audio71251.resetTrackInfo(this.owner);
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
      Audio71251.prepareTrackInfoFields(this.owner);
      this.owner.showingTrackInfo = true;
      Audio71251.refreshTrackInfoView(this.owner);
      this.owner.showDialog(2);
    }
}
