package com.pridetia.quranaudiolengkap30juz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset in the background: execute(assetManager.openFd(path)).
 * The callback gets the TrackInfo, or null when the asset could not be read. The descriptor is
 * closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        try (AssetFileDescriptor asset = params[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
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
