package com.pridetia.quranaudiolengkap30juz;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Holds at most capacity entries: adding
 * one more drops the entry used least recently, and a file downloaded for it is deleted and
 * reported to remover. Every state change is reported to onStatusChangedListener. All methods
 * lock the map, because the cache workers read and write it on their own threads.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted the file of a dropped entry, and by FileDeleteTask when its
     * delete has run.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback remover;
    public CacheSession.Listener onStatusChangedListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback remover) {
        this.capacity = capacity;
        this.remover = remover;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.cachePath.length() > 0) {
                    new FileDeleteTask(item.fileName, AudioCacheMap.this.remover).execute(item.cachePath);
                }
                return true;
            }
        };
    }

    /**
     * The folder the downloads go to: the app's own folder on external storage.
     */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    /**
     * The same key always gives the same path, so an interrupted download resumes into the same
     * file. The name is the last segment of the uri, after a hash of the whole uri that keeps
     * tracks of the same name apart.
     */
    public String createFilePath(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns an empty item for a key that has no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * "" when the key has no entry or no file yet.
     */
    public synchronized String getFilePath(String key) {
        return getItem(key).cachePath;
    }

    /**
     * Where FileDownloader keeps the part of the file it has so far. "" when there is no path.
     */
    public synchronized String getPartPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.cachePath = path != null ? path : "";
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != status) {
                item.state = status;
                changed = true;
            }
        }
        // Called outside the lock, as the listener may call back into the map.
        CacheSession.Listener listener = onStatusChangedListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.fileName);
                copy.cachePath = item.cachePath;
                copy.state = item.state;
                copy.downloaded = item.downloaded;
                copy.progress = item.progress;
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                items.put(copy.fileName, copy);
            }
        }
    }

    /**
     * Writes the entries as JSON, oldest first, through a temporary file that then takes the
     * file's place, so a reader never sees half a file.
     */
    void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                JSONObject o = new JSONObject();
                o.put("key", item.fileName);
                o.put("path", item.cachePath);
                o.put("state", item.state.name());
                o.put("downloaded", item.downloaded);
                o.put("progress", item.progress);
                array.put(o);
            }
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads what write wrote into a new map with no callbacks attached.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("key"));
            item.cachePath = o.optString("path", "");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            item.downloaded = o.optBoolean("downloaded", false);
            item.progress = o.optInt("progress", 0);
            map.items.put(item.fileName, item);
        }
        return map;
    }

    /**
     * The entry of key, made if there is none. Null for an empty key.
     */
    private CacheItem obtain(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
