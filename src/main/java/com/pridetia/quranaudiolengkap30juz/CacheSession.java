package com.pridetia.quranaudiolengkap30juz;

/**
 * The service side of the audio cache, as handed out through its ServiceBinder.
 */
public interface CacheSession {

    /**
     * Told of every change of an entry's state. key is the entry's uri.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
