/*
 * Passes stream metadata for one item to Audio71205.showTrackInfo; on a content-type or bad-HTML
 * error it stores the request uri in lastBadHtml, and it ignores other error codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71205MetadataListener
implements StreamInfoTask.TrackListener {

Audio71205MetadataListener(Audio71205 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void onMetadata(TrackMetadata meta) {
    owner.showTrackInfo(item, meta);
}

@Override
public final void onError(String uri, int status) {
    if (status == StreamInfoTask.ERROR_CONTENT_TYPE || status == StreamInfoTask.ERROR_BAD_HTML)
    {
        owner.lastBadHtml = uri;
    }
}

final Audio71205 owner;
final AudioItem item;
}
