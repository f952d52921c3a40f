package com.pridetia.quranaudiolengkap30juz;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key, the track's uri, which the screens
 * hand back to AudioCacheService.getFilePath; cachePath is the local file the download is written to.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String fileName;
    public String cachePath;
    public CacheState state;
    /**
     * True while the file at cachePath holds the whole download.
     */
    public boolean downloaded;
    /**
     * The playback position kept for the track; the screens reset it to 0.
     */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
        this.cachePath = "";
        this.state = CacheState.NONE;
    }

    /**
     * A fresh item with no key, for callers that need an item where there is none.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
