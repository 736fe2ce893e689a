package com.ixlerel.dev28802.app853565;

/**
 * Implemented by AudioCacheService; holds the listener its cache map reports status changes to.
 */
public interface CacheMonitor {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
