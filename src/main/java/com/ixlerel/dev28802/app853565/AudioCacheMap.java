/*
 * Tracks the download state of each url for cached audio: status, cached flag, file name, size and
 * playback position, kept in insertion order and bounded by a capacity. Setters go through item(),
 * which creates an entry on first use and, past capacity, evicts the oldest one and deletes its
 * file. Getters never create entries and fall back to neutral values. Entries keep only a file
 * name, and paths are rebuilt from one external cache folder.
 */
package com.ixlerel.dev28802.app853565;

import android.os.Environment;
import android.webkit.URLUtil;

import com.ixlerel.dev28802.app853565.CacheItem.CacheState;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by url. Saved by AudioCacheSaver and read back by AudioCacheLoader (serialised);
 * all access is synchronized since the saver reads it on its own thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface Listener {
        void onFileDeleted(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so a map read back by AudioCacheLoader has no listeners until they are set again.
     */
    transient CacheMonitor.StatusListener statusListener;
    transient Listener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, Listener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // The entry for url, added when missing. Beyond capacity the oldest entry goes, with its file.
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            if (items.size() > capacity) {
                // Eviction follows insertion order, since get does not reorder this LinkedHashMap:
                // with capacity 3 and urls a, b, c, adding d removes a even if a was read last.
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
                // Only a downloaded entry with a file name owns a file to delete.
                if (eldest.getValue().cached && eldest.getValue().fileName.length() > 0) {
                    File file = new File(getCacheDirectory(), eldest.getValue().fileName);
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
            }
        }
        return item;
    }

    // Entries of other are added, replacing those of the same url.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under other's lock, and that lock is released before this one is
        // taken, so the two locks are never held at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A url already present keeps its place in the order and takes other's item.
            items.putAll(copy);
        }
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized void setStatus(String url, CacheState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public synchronized CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).cached = downloaded;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized String getCachePath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName.length() <= 0) {
            return "";
        }
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    // The app's own folder on external storage.
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev28802.app853565/cache/audio").getPath();
    }

    // A file name of its own for each url, keeping the url's file name for display.
    public String createCachePath(String url) {
        // The hex of the url's hash goes in front of the guessed name, so urls with the same last
        // segment get separate files.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setCachePath(String url, String path) {
        // Only the name is kept; getCachePath joins it to getCacheDirectory, so the directory part
        // of path is dropped.
        item(url).fileName = new File(path).getName();
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public synchronized void setSizeAndStatus(String url, int size, CacheState status) {
        item(url).size = size;
        // setStatus also notifies statusListener; the nested call takes the same monitor again,
        // which Java allows.
        setStatus(url, status);
    }

    public synchronized void setPosition(String url, int positionMs) {
        item(url).position = positionMs;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }
}
