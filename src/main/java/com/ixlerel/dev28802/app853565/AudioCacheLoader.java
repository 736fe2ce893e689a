/*
 * Loads a serialised AudioCacheMap from app-private storage on the IntentService worker thread and
 * reports the outcome by local broadcast. The static load() is shared with AudioCacheUpdater.
 * onHandleIntent wraps it, registers a loaded map with AudioCacheService under its file name and
 * answers with one of three actions. It echoes FILENAME so a receiver knows which file the result
 * belongs to.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME written by AudioCacheSaver, registers the map under that
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Returns null when the file does not exist.
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
        // ERROR stays the action unless load returns, so any IOException falls through to it.
        String action = "com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = load(this, fileName);
            if (cacheMap == null) {
                action = "com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // Only a map that was read is registered; a missing file leaves AudioCacheService
                // as it was.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                action = "com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
