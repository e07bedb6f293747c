/*
 * Keeps the audio cache's state in memory: a URI maps to its CacheItem (kept flag, file name,
 * status, progress), in a LinkedHashMap with access order, so that every get or put refreshes an
 * entry. When the map grows past its bound, the least recently touched entry is dropped, and its
 * file in the external cache directory is deleted first. Public methods lock on the map. The map
 * can be merged from another map, written as one JSON object and read back.
 */
package com.evretec.prank.sounds;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from a track's URI to its CacheItem, holding at most size entries: the least recently used
 * one goes first, and its kept file is deleted with it. Files live in the cache directory on
 * external storage; an item's path is the file's name there.
 */
public class AudioCacheMap {

    interface DeleteResultListener {
        void onDeleteResult(String key, String filepath, boolean result);
    }

    /**
     * Shared by the process, with the service's default bound and no delete listener.
     */
    static final AudioCacheMap defaultCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Read outside the lock by setStatus, so it should be set before the map is used from several
     * threads.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag makes the iteration order the access order. Lookups through items.get
        // therefore also make an entry younger.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() counts the entries and size is the constructor's bound. With a bound of
                // 2, putting a third new key returns true here and drops the entry touched longest
                // ago.
                if (size() <= size) {
                    return false;
                }
                // Only an item marked as kept has its file deleted. The listener receives the
                // absolute path and whether File.delete succeeded.
                if (eldest.getValue().cached) {
                    String filepath = getFilePath(eldest.getKey());
                    boolean result = new File(filepath).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), filepath, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates an entry when the key has none, so every setter adds the item. A put like this can
     * push out the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two steps lock separately, so another thread can observe the new progress before the new
     * status.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Tells the status listener when the status really changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Runs after the synchronized block, so the listener is called without this map's monitor
        // held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // NONE for a key that was never set. A present item also moves to the youngest end.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() rather than null, and the map stays unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Absolute path of the item's file; empty when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.path == null || item.path.length() == 0) {
            return "";
        }
        // Example: path "horn.mp3" becomes "<external
        // storage>/Android/data/com.evretec.prank.sounds/cache/audio/horn.mp3".
        return new File(getDirectory(), item.path).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.prank.sounds/cache/audio").getAbsolutePath();
    }

    /**
     * The name a download of key is written under in the cache directory.
     */
    public String getTempPath(String key) {
        return AudioItem.fileNameOf(key);
    }

    /**
     * Takes the other map's entries that this one lacks, and its kept files where this one keeps
     * none.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The two monitors are taken one after the other, never nested. Only the snapshot is read
        // under this map's lock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry is added when this map lacks the key. It replaces ours when only the
                // other item is kept. The CacheItem object itself is put in, not a copy, and each
                // put can evict our eldest entry.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Entries are written in their current access order. Each key is a URI holding cached,
            // path, status (the enum name) and progress.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject o = new JSONObject();
                o.put("cached", item.cached);
                o.put("path", item.path);
                o.put("status", item.status.name());
                o.put("progress", item.progress);
                json.put(entry.getKey(), o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is replaced whole. On failure the caller gets the IOException and the file may
        // be left partly written.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The new map gets the default bound and no listeners, so loading more entries than the
        // bound evicts, and deletes the files of, the oldest ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.cached = o.getBoolean("cached");
                item.path = o.getString("path");
                // An unknown status name throws IllegalArgumentException. A missing field throws
                // JSONException, and both become one IOException.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + file, e);
        }
        return map;
    }
}
