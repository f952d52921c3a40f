package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's private files directory into a new map, puts it in
 * AudioCacheService's shared table under that name, and answers LOADED; FILE_NOT_FOUND when there
 * is no such file, ERROR when it can't be read. Each answer carries FILENAME and MERGE_AND_DELETE
 * as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);
        resultIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
