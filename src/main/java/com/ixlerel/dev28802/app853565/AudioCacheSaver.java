/*
 * Persists a registered AudioCacheMap on the IntentService worker thread while in the foreground,
 * and reports the result by local broadcast. The static save() and getNotification() are shared
 * with AudioCacheUpdater, which writes the same kind of file and shows the same notification.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Shown while the saver or the updater runs in the foreground.
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void save(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            // Holding the map's monitor blocks its synchronized setters for the whole write, so
            // the written object is one consistent state.
            synchronized (cacheMap) {
                out.writeObject(cacheMap);
            }
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(NOTIFICATION_ID, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
        // Only a map that is already registered, e.g. by AudioCacheLoader, can be saved; without
        // one the result is ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = "com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                save(this, fileName, cacheMap);
                action = "com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
