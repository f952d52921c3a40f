package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService has put in its shared table under FILENAME to the file of
 * that name in the app's private files directory. Answers with SAVED, CANCELLED (no map under the
 * name) or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it goes to the foreground at
     * once, on the channel AudioCacheService made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
