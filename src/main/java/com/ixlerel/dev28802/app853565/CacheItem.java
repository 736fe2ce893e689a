package com.ixlerel.dev28802.app853565;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap, keyed there by the url.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // true while the downloaded file is in the cache
    public boolean cached;
    // bare name of the file in the cache directory
    public String fileName = "";
    public int size;
    // stored playback position in ms
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
