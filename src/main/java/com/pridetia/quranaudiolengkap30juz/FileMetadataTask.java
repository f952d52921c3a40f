package com.pridetia.quranaudiolengkap30juz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the background: execute(pathOrUri). The callback gets the
 * TrackInfo, or null when the file could not be read. Its params are Objects, as a screen may
 * execute it through a raw TrackInfoTask field.
 */
public class FileMetadataTask extends TrackInfoTask<Object, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource((String) params[0]);
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
