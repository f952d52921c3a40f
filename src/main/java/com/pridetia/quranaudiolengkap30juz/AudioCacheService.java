/*
 * Keeps one active audio cache map in memory and coordinates the background services that
 * download, delete, load and save its entries, reporting each change through local broadcasts. The
 * active map lives in `cache` under the key `currentCacheKey`, and a static map of maps, reached
 * through putCache and getCache, lets other components exchange maps by file name. Requests arrive
 * as onStartCommand actions or as CacheSession calls from a bound client. Work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose results come back
 * to four receivers registered in onCreate. Those receivers update item status, the
 * pending-download set and the foreground counter, and the foreground notification is dropped only
 * when that counter returns to zero.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession itself, so onBind can wrap the service directly and a bound client calls
 * the same download, delete, load and status methods that onStartCommand uses.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name handed to the saver service that has not yet reported back. startSaver drops a repeated
     * request for this same name, and the saver receiver ignores any result whose name differs
     * from it.
     */
    private String savingFileName;
    /**
     * Name handed to the loader service by startLoader that has not yet reported back. It guards
     * against starting the same load twice, and the loader receiver matches CANCELLED,
     * FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFileName;

    /**
     * Shared by every caller of putCache and getCache and keyed by file name. It stays null until
     * the first non-null map is stored and is then a ConcurrentHashMap, so other services can read
     * it while this one writes.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Key under which the active map is stored and saved. An empty value means no file has been
     * chosen yet. download tags each request with it, and FileDownloaderReceiver compares it to
     * decide whether a result belongs to the active map.
     */
    private String currentCacheKey = "";
    /**
     * Load waiting for a save to finish. The saver receiver starts it after any SAVED, CANCELLED
     * or ERROR result for the current save, and startLoader clears it when it starts that same
     * name.
     */
    private String pendingLoadFileName = "";
    /**
     * Set in onCreate. Every broadcast sent and every receiver registered goes through it, so only
     * components in this process take part.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Both timestamps start at 0, so hasChangedSinceSave is false until the first status change.
     * Example: a change at 1000 and a confirmed save at 1500 give false; another change at 2000
     * gives true again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Counts startForegroundNotification calls that have not yet been balanced by
     * releaseForeground; the foreground notification is removed only when it falls back to zero.
     */
    private int foregroundCount;
    /**
     * Keys of downloads this service is waiting on. The set is null rather than empty when nothing
     * is pending, and isPending and addPendingDownload both handle the null case.
     */
    private Set<String> pendingDownloads;
    /**
     * Built lazily and then reused, so each progress update changes only the text and progress bar
     * of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional extra observer that statusListener calls after it has sent the status broadcast;
     * null means no call is made.
     */
    private CacheSession.Listener listener;

    /**
     * Each call raises the counter, even while the service is already in the foreground, so every
     * call must be paired with exactly one releaseForeground. It uses the same notification id as
     * the PROGRESS updates, so those updates rewrite this notification in place.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null map removes the entry stored under that name; otherwise
     * the map is stored, creating the shared table on first use.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (map == null) {
            if (caches != null) {
                caches.remove(fileName);
            }
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null) {
            caches.put(fileName, map);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || caches == null) {
            return null;
        } else {
            return caches.get(fileName);
        }
    }

    /**
     * Records in the service's private preferences that the given file should not be requested
     * again for merging; mergeAndDelete checks the flag through isNotFound. A null or empty name
     * is ignored.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putBoolean("notfound_" + fileName, true);
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the flag, so an isNotFound call right afterwards reads it as true.
                e.apply();
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is published in the shared table
     * under that name just before the saver starts. A null or empty name or a null map does
     * nothing.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) {
            return;
        }

        // A request for the name already being saved is dropped. A different name replaces
        // savingFileName, so from then on the saver receiver ignores results for the earlier name.
        if (!fileName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, map);
            saverIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);

            this.savingFileName = fileName;
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts, or the system stops it.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the map stored under fileName the active one. If no map is stored, a fresh empty map
     * is created, published and filled by starting the loader. If a stored map exists, it gets
     * this service's callbacks and, when saveCache is true, the entries of the current map are
     * merged into it. currentCacheKey is updated in both cases.
     */
    private void switchCache(String fileName, boolean saveCache) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // The new empty map replaces the active one without merging. The previous entries
            // survive only if that map is still stored under its own key, which load arranges
            // through flushCurrentCache.
            cache = new AudioCacheMap(getDefaultCapacity(), remover);
            cache.onStatusChangedListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        } else {
            // The stored map may have been placed by another component through putCache, so it is
            // given this service's delete and status callbacks before it becomes active.
            newCache.remover = remover;
            newCache.onStatusChangedListener = statusListener;
            // The identity check stops a map from being merged into itself when the active map is
            // already the one stored under fileName.
            if (saveCache && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentCacheKey = fileName;
    }

    /**
     * Returns false for a null or empty name or when no flag was ever stored; otherwise returns
     * the flag written by setNotFound.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        boolean notFound = false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Handles a loader result requested with MERGE_AND_DELETE. It merges the current entries into
     * the map loaded under fileName and makes that map active under currentCacheKey. It then
     * deletes the source file from app storage, flags it as not found and removes it from the
     * shared table. It returns true only when a loaded map was found, and false for an empty name,
     * the current key or no stored map.
     */
    private boolean mergeCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentCacheKey)) {
            return false;
        }

        AudioCacheMap c = getCache(fileName);

        if (c != null) {
            if (c != null) {
                c.remover = remover;
                c.onStatusChangedListener = statusListener;

                // The current entries are merged into the loaded map, and the merged map becomes
                // the active one.
                if (c != cache && cache != null) {
                    c.merge(cache);
                }
                cache = c;
                // The merged map is stored under the active key, not under fileName, replacing
                // whatever was stored there before.
                putCache(currentCacheKey, cache);
            }

            // getFileStreamPath resolves the bare name inside the app's private files directory,
            // which is where the loaded file is expected to be.
            final File tempFile = AudioCacheService.this.getFileStreamPath(fileName);
            final String tempPath = tempFile.getAbsolutePath();
            if (tempFile.exists()) {
                // The callback is empty, so whether or not this delete succeeds, nothing is
                // broadcast.
                FileDeleteTask task = new FileDeleteTask(fileName, new AudioCacheMap.DeleteCallback() {
                    @Override
                    public void onFileDeleted(String key, String path, boolean deleted) {
                    }
                });
                task.execute(tempPath);
            }

            // The flag is set after a successful merge too, so mergeAndDelete will not ask the
            // loader for this name again.
            setNotFound(AudioCacheService.this, fileName);

            if (fileName != null && fileName.length() > 0) {
                if (caches != null) {
                    caches.remove(fileName);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Delete callback given to every map this service adopts. When a map removes an entry's file,
     * the outcome becomes either a DELETED broadcast or an ERROR broadcast carrying a localized
     * message that includes the path.
     */
    private AudioCacheMap.DeleteCallback remover = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order before onCreate, so remover is already set here.
     * Moving this line above remover would give the map a null callback. statusListener is still
     * null at this point, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), remover);

    /**
     * Every status change on the active map stamps lastChangeTime, which makes hasChangedSinceSave
     * true. It then broadcasts STATUS_CHANGE with the key and the state, and finally forwards the
     * change to listener.
     */
    private CacheSession.Listener statusListener = new CacheSession.Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent cacheIntent = new Intent();
            cacheIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, so receivers can rebuild it with
            // CacheState.valueOf.
            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.STATUS", status.name());
            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILE", key);
            localBroadcastManager.sendBroadcast(cacheIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Starts the saver for the active map only when a change happened after the last confirmed
     * save. It is called when the last foreground download is released and from onDestroy.
     */
    private void saveCurrentCache() {
        if (this.hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentCacheKey, cache);
        }
    }

    /**
     * Stores the active map under its key so a later switchCache finds it again, then starts the
     * saver without checking for changes. With an empty key both steps ignore the name and nothing
     * happens.
     */
    private void flushCurrentCache() {
        putCache(currentCacheKey, cache);
        saveCache(currentCacheKey);
    }

    /**
     * The channel id matches the channel created in onCreate. setOnlyAlertOnce and setOngoing keep
     * the repeated progress updates silent and stop the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Resets the set to null once its last key is removed, so an empty state always looks the same
     * to isPending and addPendingDownload.
     */
    private void removePendingDownload(String fromFileName) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromFileName);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Balances one startForegroundNotification call. The count is clamped at zero, so extra
     * releases cannot drive it negative. Example: two downloads raise it to 2; the first finishing
     * leaves 1 and the notification stays; the second brings it to 0, saves the map if it changed
     * and removes the notification.
     */
    private void releaseForeground() {
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Capacity used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Returns the text after the last '/', or, when there is none, after the last backslash.
     * Example: "a/b/c.mp3" gives "c.mp3", a bare "c.mp3" is returned unchanged, a path ending in a
     * separator gives "", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Each bind returns a new binder wrapping this service as a CacheSession.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheSession>(this);
    }

    /**
     * Prepares the notification channel, makes sure an active map exists with the status listener
     * attached, and registers the receivers for downloader, saver, loader and updater results. The
     * null checks keep each receiver from being registered twice on this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance shows the download
        // notification without sound, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the EMPTY sentinel or a missing map with a fresh one, so the later calls on
        // cache have a real map to work with.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), remover);
        }
        // Attached here because statusListener is declared after cache and was still null when the
        // field initializer built the map.
        cache.onStatusChangedListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts as an empty string instead of null once the saver receiver exists.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all receivers first, so no results reach a map that is being detached. It then
     * saves the map if it changed, while cache is still non-null, because startSaver ignores a
     * null map. The saver's answer to that save is no longer observed by this instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes
        saveCurrentCache();


        // The map may still be held in the shared table by startSaver, so its callbacks are
        // detached to stop it from calling back into the destroyed service.
        if (cache != null) {
            cache.onStatusChangedListener = null;
            cache.remover = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only ensure the service is running,
     * which lets the bound and broadcast paths work. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.START")) {

        } else if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to the active key when no name is given. If both are empty,
            // startSaver ignores the request. Either way the active map is what gets saved.
            String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    fileName = currentCacheKey;
                }
            }

            // When ONLY_IF_CHANGED is true, the save is skipped if nothing changed since the last
            // confirmed save; when it is false or missing, the save always starts.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE only starts the loader and does not change currentCacheKey. The loader
            // receiver adopts the result only when its name equals the active key.
            String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    fileName = currentCacheKey;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE pass their extras on to the same public methods a bound client
            // uses; their boolean results are not reported back to the sender.
            String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT");
            boolean started = download(fromFileName, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE")) {
            String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
            boolean started = delete(fromFileName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Starts the loader for a name unless it is null, empty or already loading. Starting the name
     * waiting in pendingLoadFileName clears that slot.
     */
    void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (!fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);

            this.loadingFileName = fileName;
            startService(loaderIntent);

            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * The broadcast helpers below all send through localBroadcastManager with CATEGORY_DEFAULT,
     * matching the category the service's own receivers register for.
     */
    void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    void broadcastDeleted(String fromFileName, String deletedPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
        deletedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH", deletedPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastDownloaded(String fromFileName, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
        downloadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Generic error with an empty FILE extra, for results that have no specific key or message.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error broadcast carrying both the affected key and a readable message, for example a failed
     * delete.
     */
    void broadcastErrorMessage(String fromFileName, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILE", fromFileName);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent when download finds an existing file for the key and skips the downloader.
     */
    private void broadcastAlreadyInCache(String fromFileName, String toPath) {
        Intent inCacheIntent = new Intent();
        inCacheIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
        inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        inCacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
        inCacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(inCacheIntent);
    }

    /**
     * Always saves the active map, under whichever name is given.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Uses a strict comparison, so equal timestamps, including the initial 0 and 0, count as
     * unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Handles saver results only for the name in savingFileName, so results for earlier or
     * unrelated names are ignored. Each of the three outcomes clears savingFileName and then
     * starts any load waiting in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                if (toFileName != null) {
                    if (toFileName.equals(savingFileName)) {
                        // The save time is taken when the confirmation arrives. Changes stamped
                        // before this moment, including ones made while the save was running,
                        // therefore count as saved.
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", toFileName);
                        localBroadcastManager.sendBroadcast(savedIntent);

                        savingFileName = "";

                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }

                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String toFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                if (toFileName != null) {
                    if (toFileName.equals(savingFileName)) {
                        broadcastCancelled(toFileName);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String toFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                if (toFileName != null) {
                    if (toFileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader results. Results with MERGE_AND_DELETE come from mergeAndDelete
     * and go through mergeCache. Plain results come from startLoader and are adopted only while
     * their name is still the active key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // When mergeCache finds no map, nothing is broadcast and the change time
                        // stays as it was.
                        if (mergeCache(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentCacheKey)) {

                            // saveCache true merges entries already in memory, such as statuses
                            // set while the load was running, into the loaded map before it
                            // becomes active.
                            switchCache(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Marking the map as changed lets the next saveCurrentCache persist
                            // the merged result.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // A merge source that is missing is only flagged in preferences, so
                    // mergeAndDelete will not ask for it again; no error is broadcast for merge
                    // requests.
                    setNotFound(AudioCacheService.this, fromFileName);
                } else {
                    if (fromFileName != null && fromFileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped; only a plain load of the name in
                // loadingFileName produces an error broadcast.
                if (!mergeAndDelete) {
                    if (fromFileName != null && fromFileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the map that was active when the download was requested, and
     * sameCache is true when that map is still active. Status updates apply when sameCache is true
     * or the active map contains the key. DOWNLOADED results for another map are also forwarded to
     * AudioCacheUpdater. Each intent has a single action, so only one of the separate if blocks
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is requested while "A" is active and the user then loads "B".
            // Its results carry "A", so sameCache is false, and they touch the active map only if
            // "B" also holds that key.
            final boolean sameCache = audioCacheFileName != null && audioCacheFileName.equals(currentCacheKey);

            if ("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
                String toPath = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH");

                if (fromFileName != null && fromFileName.length() > 0) {
                    // Adding to the set here does not raise the foreground count, and a key
                    // already in the set is simply kept once.
                    if (sameCache || cache.contains(fromFileName)) {
                        cache.setStatus(fromFileName, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(fromFileName);

                        broadcastDownloading(fromFileName, toPath);
                    }
                }
            }

            if ("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");

                if (fromFileName == null || fromFileName.length() <= 0) {
                    return;
                }

                final String toPath;
                if (sameCache || cache.contains(fromFileName)) {
                    toPath = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH");

                    // The item is marked downloaded before its status is set to DOWNLOADED.
                    cache.setDownloaded(fromFileName, true);
                    cache.setStatus(fromFileName, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // swallowed so the download bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removePendingDownload clears the key; read afterwards it would
                    // always be false. For the active map the release happens even when the key is
                    // no longer in the set.
                    boolean isPending = sameCache || isPending(fromFileName);

                    removePendingDownload(fromFileName);

                    broadcastDownloaded(fromFileName, toPath);

                    if (isPending) {
                        releaseForeground();
                    }
                } else {
                    toPath = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH");
                }

                // Downloads for another cache file are recorded in that file by the updater
                if (!sameCache) {
                    // All three values must be non-empty. The downloader's extras are copied first
                    // and the three keys are then set explicitly, so these values replace any
                    // copies under the same keys.
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromFileName != null && fromFileName.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent savedIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            savedIntent.putExtras(intent.getExtras());
                        }
                        savedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        savedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.KEY", fromFileName);
                        savedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, savedIntent);
                    }
                }
            }

            if ("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
                if (fromFileName != null && fromFileName.length() > 0) {
                    if (sameCache || cache.contains(fromFileName)) {
                        long progress = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = fileNameOf(toPath);
                        }
                        // Uses the same id as the foreground notification, so each update rewrites
                        // that notification in place; the text shows only the last segment of the
                        // target path.
                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
                if (fromFileName != null && fromFileName.length() > 0) {
                    if (sameCache || cache.contains(fromFileName)) {
                        // The status is set for keys that belong to the active map; the foreground
                        // is released only if the key was still pending.
                        cache.setStatus(fromFileName, CacheItem.CacheState.CANCELLED);

                        boolean isPending = sameCache || isPending(fromFileName);
                        if (isPending) {
                            removePendingDownload(fromFileName);
                            releaseForeground();
                        }
                    } else if (isPending(fromFileName)) {
                        removePendingDownload(fromFileName);
                        releaseForeground();
                    }
                }
            }

            if ("com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI");
                if (fromFileName != null && fromFileName.length() > 0) {
                    if (sameCache || cache.contains(fromFileName)) {
                        cache.setStatus(fromFileName, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                        // Uses the downloader's message when one is present; otherwise it falls
                        // back to the generic error broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean isPending = sameCache || isPending(fromFileName);
                        if (isPending) {
                            removePendingDownload(fromFileName);
                            releaseForeground();
                        }
                    } else if (isPending(fromFileName)) {
                        removePendingDownload(fromFileName);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a map other than the active one.
     * SAVED fires the autoplay intent when asked and always broadcasts DOWNLOADED. The foreground
     * is released only for keys still pending, and CANCELLED and ERROR do nothing else.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.KEY");
                if (fromFileName == null || fromFileName.length() <= 0) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPending(fromFileName)) {
                    removePendingDownload(fromFileName);

                    broadcastDownloaded(fromFileName, toPath);

                    releaseForeground();
                } else {
                    broadcastDownloaded(fromFileName, toPath);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.KEY");
                if (fromFileName != null && fromFileName.length() > 0) {
                    if (isPending(fromFileName)) {
                        removePendingDownload(fromFileName);
                        releaseForeground();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromFileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.KEY");
                if (fromFileName != null && fromFileName.length() > 0) {
                    if (isPending(fromFileName)) {
                        removePendingDownload(fromFileName);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Returns "" when no map is active, for example after onDestroy.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * The boolean is passed to the active map unchanged and is ignored when no map is active.
     */
    public void setDownloaded(String fileName, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fileName, flag);
        }
    }

    /**
     * Returns true at once for a key already pending, without touching the foreground count.
     * Otherwise it enters the foreground first, and every later path either leaves that count for
     * a downloader result to release or releases it here. It returns false when there is no map,
     * the key is empty or caching is disabled.
     */
    public boolean download(String fromFileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromFileName)) {
            return true;
        }

        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache != null) {
            if (fromFileName != null && fromFileName.length() > 0) {

                // Unless overwrite is set, an entry whose file still exists skips the download: it
                // is marked READY, ALREADY_IN_CACHE is broadcast and the foreground is released.
                // An entry marked cached whose file is gone falls through and downloads again.
                if (!overwrite && cache.isCached(fromFileName)) {
                    String toPath = cache.getFilePath(fromFileName);
                    File f = new File(toPath);
                    if (f.exists()) {
                        cache.setStatus(fromFileName, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromFileName, toPath);
                        releaseForeground();
                        return true;
                    }
                }

                if (CacheSettings.isCacheEnabled()) {
                    cache.setStatus(fromFileName, CacheItem.CacheState.QUEUED);

                    // mkdirs also creates any missing parent directories of the cache directory.
                    File dir = new File(cache.getDirectory());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The map generates the target path and stores it on the entry before the
                    // downloader starts, so TO_PATH below is read back from the map.
                    String tempPath = cache.createFilePath(fromFileName);
                    cache.setFilePath(fromFileName, tempPath);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH", cache.getFilePath(fromFileName));
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the active key lets FileDownloaderReceiver
                    // recognize results that arrive after the active map has changed.
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here; the caller's overwrite flag only
                    // bypasses the already-cached check above.
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.OVERWRITE", false);

                    // Passes text/html to the downloader as a MIME type it must not accept.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.pridetia.quranaudiolengkap30juz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(i);
                    // The key is registered as pending right after the downloader starts, and a
                    // later DOWNLOADING broadcast adds it again.
                    addPendingDownload(fromFileName);

                    return true;
                }
            }
        }
        releaseForeground();
        return false;
    }

    public boolean downloadSimple(String fromFileName) {
        return download(fromFileName, false, false, null);
    }

    /**
     * Sends CANCEL to the downloader only for a key that is QUEUED or DOWNLOADING. The status and
     * foreground count change later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromFileName) {
        if (cache != null) {
            if (fromFileName != null && fromFileName.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromFileName);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent i = new Intent("com.pridetia.quranaudiolengkap30juz.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns true whenever the key is marked cached, even when the path is empty or the file is
     * still being deleted in the background, and false otherwise. A missing file is simply reset
     * to not downloaded and READY, without any broadcast.
     */
    public boolean delete(final String fromFileName) {
        if (cache != null) {
            if (fromFileName != null && fromFileName.length() > 0) {
                if (CacheSettings.isCacheEnabled()) {
                    if (cache.isCached(fromFileName)) {
                        final String path = cache.getFilePath(fromFileName);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(fromFileName, new AudioCacheMap.DeleteCallback() {
                                    @Override
                                    public void onFileDeleted(String key, String path, boolean deleted) {
                                        if (deleted) {
                                            // The callback reads the cache field when it runs, so
                                            // if the active map changed in the meantime, the map
                                            // that is active then gets updated.
                                            cache.setDownloaded(fromFileName, false);
                                            cache.setStatus(fromFileName, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromFileName, path);
                                        } else {
                                            broadcastErrorMessage(fromFileName, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                cache.setDownloaded(fromFileName, false);
                                cache.setStatus(fromFileName, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Safe to call with a null key or before any download has been registered.
     */
    boolean isPending(String fromFileName) {
        return (pendingDownloads != null && fromFileName != null && pendingDownloads.contains(fromFileName));
    }

    /**
     * Set semantics mean a key added twice, by download and again by the DOWNLOADING broadcast, is
     * stored once.
     */
    private void addPendingDownload(String fromFileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromFileName);
    }

    void broadcastDownloading(String fromFileName, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.pridetia.quranaudiolengkap30juz.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", fromFileName);
        downloadingIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Falls back to CacheItem.empty() when no map is active.
     */
    public CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public boolean contains(String fileName) {
        if (cache != null) {
            return cache.contains(fileName);
        }
        return false;
    }

    public boolean isCached(String fileName) {
        if (cache != null) {
            return cache.isCached(fileName);
        }
        return false;
    }

    public String getFilePath(String fileName) {
        if (cache != null) {
            return cache.getFilePath(fileName);
        }
        return "";
    }

    public String getPartPath(String fileName) {
        if (cache != null) {
            return cache.getPartPath(fileName);
        }
        return "";
    }

    /**
     * Asks the loader to read fileName with MERGE_AND_DELETE, which leads to mergeCache when the
     * result arrives. It skips names flagged as not found and the active key, since merging the
     * active map into itself would do nothing.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (isNotFound(this, fileName)) {
            return;
        }
        if (fileName.equals(currentCacheKey)) {
            return;
        }

        Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
        mergeIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FILENAME", fileName);
        mergeIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.MERGE_AND_DELETE", true);
        startService(mergeIntent);
    }

    /**
     * Switches the active map to fileName. With no active key, switchCache(fileName, true) merges
     * the entries collected so far into any map stored under fileName. With active key "A" and
     * fileName "B", A is flushed and saved first and B is adopted without merging. A call for the
     * current key does nothing.
     */
    public void load(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (fileName.equals(currentCacheKey)) {
                return;
            }
            if (currentCacheKey != null && currentCacheKey.length() > 0) {
                flushCurrentCache();
            } else {
                switchCache(fileName, true);
                return;
            }
        }
        switchCache(fileName, false);
    }

    public void setProgress2(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    public void setStatus(String fileName, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    /**
     * This setter and the two above it delegate to the active map and do nothing when no map is
     * active.
     */
    public void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fileName, progress, status);
        }
    }
}
