package com.pridetia.quranaudiolengkap30juz;

final class Audio71205MetadataListener
implements StreamInfoTask.TrackListener {

Audio71205MetadataListener(Audio71205 audio71205, AudioItem item) {
    owner = audio71205;
    this.item = item;
}

@Override
public final void onMetadata(TrackMetadata meta) {
    owner.showTrackInfo(item, meta);
}

/**
 * Only statuses -3 and -1 keep the HTML on the owner; other errors are ignored.
 */
@Override
public final void onError(String html, int status) {
    if (status == -3 || status == -1)
    {
        owner.lastBadHtml = html;
    }
}

final Audio71205 owner;
final AudioItem item;
}
