package com.pridetia.quranaudiolengkap30juz;

import android.os.Environment;

/**
 * The conditions of the download cache. The cache lives on external storage (see
 * AudioCacheMap.getDirectory), so it can be used only while that storage is mounted.
 */
public final class CacheSettings {

    /**
     * Whether queued downloads are started again when a screen syncs its playlist with the cache.
     * Fixed when the app is built.
     */
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    /**
     * True while external storage is mounted for reading and writing. Read-only or absent
     * storage turns the cache off.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
