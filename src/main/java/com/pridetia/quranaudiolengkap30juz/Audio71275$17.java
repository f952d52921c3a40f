package com.pridetia.quranaudiolengkap30juz;

final class Audio71275$17 implements TrackInfoListener {
   final Audio71275 audio;
   final AudioItem item;

   Audio71275$17(Audio71275 audio71275, AudioItem audioitem) {
      super();
      audio = audio71275;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
       audio.removeDialog(3);
       Audio71275.access$5300(audio);
       audio.infoTitle = item.title;
       // Without track info, artist, album and year are set to empty strings so values from an
       // earlier track are not shown.
       if (trackinfo != null) {
           audio.infoArtist = trackinfo.artist;
           audio.infoAlbum = trackinfo.album;
           audio.infoYear = trackinfo.year;
       } else {
           audio.infoArtist = "";
           audio.infoAlbum = "";
           audio.infoYear = "";
       }
       audio.infoShoutcast = "";
       audio.infoDescription = item.description;
       Audio71275.access$5100(audio);
       audio.showingTrackInfo = true;
       Audio71275.access$5500(audio);
       audio.showDialog(2);
   }
}
