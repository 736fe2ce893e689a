/*
 * Records one finished download in a cache map on a worker thread while in the foreground, then
 * writes the map back with AudioCacheSaver.save. The map comes from AudioCacheService if one is
 * registered, else from its file via AudioCacheLoader.load, else it is a new empty one.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev28802.app853565.CacheItem.CacheState;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = url, PATH) in the cache map of the file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. Broadcasts
 * SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.PATH");
        Intent broadcastIntent = new Intent("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A map read here is not registered with AudioCacheService; only the file is
                // updated.
                cacheMap = AudioCacheLoader.load(this, fileName);
            }
            if (cacheMap == null) {
                // A new map has no delete listener, so files it evicts go without notice.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cacheMap.setCachePath(url, path);
            cacheMap.setDownloaded(url, true);
            // Status is set last, so a listener of a registered map sees the path and the flag
            // already in place.
            cacheMap.setStatus(url, CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cacheMap);
            broadcastIntent = new Intent("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.SAVED");
            // The request's extras, AUDIO_CACHE_FILENAME and PATH among them, go back with SAVED;
            // ERROR carries only KEY.
            broadcastIntent.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev28802.app853565.extra.KEY", url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
