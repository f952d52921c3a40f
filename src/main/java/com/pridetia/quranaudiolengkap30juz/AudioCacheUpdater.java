package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file other than the open one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in AudioCacheService's shared
 * table, else the one on disk, else a new one) and writes that map to its file. Answers SAVED or
 * ERROR, carrying the request's extras (KEY, PATH and the AUTOPLAY ones).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.KEY");
        String path = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
