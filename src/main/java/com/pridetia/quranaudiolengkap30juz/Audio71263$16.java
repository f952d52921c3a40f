package com.pridetia.quranaudiolengkap30juz;

final class Audio71263$16 implements com.pridetia.quranaudiolengkap30juz.MetadataFetchTask.TrackListener {
    final Audio71263 audio;
    final AudioItem item;

    Audio71263$16(Audio71263 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackData trackData) {
        Audio71263.access$3300(audio, item, trackData);
    }

    @Override
    public final void onResponse(String response, int code) {
        // Only responses with code -3 or -1 are kept in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = response;
        }
    }
}
