package com.pridetia.quranaudiolengkap30juz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, with the part file a download may have
 * left next to it, and tells the callback on the main thread. A file that is not there counts as
 * not deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final String key;
    private final AudioCacheMap.DeleteCallback callback;
    private String path = "";

    /**
     * key is handed back to the callback unchanged; callback may be null.
     */
    public FileDeleteTask(String key, AudioCacheMap.DeleteCallback callback) {
        this.key = key;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        path = paths[0];
        new File(path + ".part").delete();
        return new File(path).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFileDeleted(key, path, deleted);
        }
    }
}
