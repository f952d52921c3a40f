package com.pridetia.quranaudiolengkap30juz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the background: execute(pathOrUri). The callback gets the
 * TrackInfo, or null when the file could not be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(params[0]);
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
