/*
 * Runs as an Android service that owns one live audio cache map tied to a current cache file name,
 * and drives separate loader, saver, updater and downloader services by intent, reacting to their
 * local broadcasts through four inner receivers. A static registry keyed by file name passes maps
 * between this service and those runs, and holds loaded maps until switchToFile or mergeAndDelete
 * adopts them. savingFileName and loadingFileName record the save or load in flight, so a repeat
 * request for the same name is dropped and only broadcasts naming it are acted on. Each download
 * queued by startDownload raises a foreground notification and bumps downloadCount; each released
 * result lowers it, and at zero the live map is saved if changed and the notification removed.
 * Status changes stamp lastChangeTime and are rebroadcast locally, which is what later makes
 * saveIfChanged write the map.
 */
package com.ixlerel.dev28802.app853565;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev28802.app853565.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheMonitor {
    /**
     * Capacity for every AudioCacheMap this class constructs: the field initializer, switchToFile
     * and onCreate all take it from here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Process-wide registry from cache file name to map, created lazily on the first registration.
     * A ConcurrentHashMap accepts no null keys or values, which is why registerCacheMap removes
     * the entry instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Puts the map under fileName, or removes the entry when cacheMap is null; a null or empty
     * fileName is ignored, so a call made while currentFileName is still empty registers nothing.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name or before anything was registered; switchToFile takes
     * null as "not loaded yet" and starts a load, and mergeAndDelete takes it as nothing to merge.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }
    /**
     * Writes "notfound_" + fileName as true in the private "AudioCacheService" preferences;
     * startMergeAndDelete reads the same key and skips the loader when it is set. apply() writes
     * in the background, so the call does not block the main thread.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }
    /**
     * Name of the cache file the live cacheMap belongs to, empty until the first switchCacheFile;
     * downloader events are matched to the live map by comparing it with their
     * AUDIO_CACHE_FILENAME extra.
     */
    private String currentFileName = "";
    /**
     * Name of a load to start once a save ends; the saver receiver starts and clears it, and
     * startLoading and a LOADED broadcast clear it when they cover the same name.
     */
    private String pendingFileName = "";
    /**
     * Set by statusListener on every item status change and by the loader receiver after a load or
     * merge; compared with lastSaveTime by isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only when a save completes. Example: a change stamped at 1000 ms after a save at 900 ms
     * gives 1000 > 900, so saveIfChanged starts a new save.
     */
    private long lastSaveTime;
    /**
     * URLs whose download result is still awaited; set back to null once emptied, so the null
     * check in isPendingDownload also covers the empty case.
     */
    private Set<String> pendingUrls;
    /**
     * Creates the set on first use; adding a URL twice keeps one entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe membership test; startDownload calls it first so a repeat request for a queued URL
     * returns true without queuing again or counting again.
     */
    final boolean isPendingDownload(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the save in flight, or empty; reset to empty when the saver receiver is
     * registered or unregistered.
     */
    private String savingFileName;
    /**
     * File name of the normal load in flight, or empty; merge-and-delete loads never set it, so
     * they do not block or clear it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Extra callback that statusListener forwards each status change to when it is non-null.
     */
    private CacheMonitor.StatusListener listener;

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the saver service starts. A request for the name already being saved returns early;
     * savingFileName is cleared again by the saver receiver on SAVED, CANCELLED or ERROR.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles the three end states of a save, acting only on broadcasts whose file name equals
     * savingFileName, so a result for an older save cannot clear the current one. Each end state
     * clears savingFileName and then starts a waiting pendingFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Only a completed save stamps lastSaveTime; after CANCELLED or ERROR
                        // isChangedSinceSave stays true, so the next saveIfChanged tries again.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(fileName);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Save failures go out as the generic ERROR broadcast, whose FILE extra is
                        // empty rather than the failed file name.
                        broadcastError();
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the map's delete results into DELETED or ERROR local broadcasts, and is reattached to
     * every map this service adopts. It is declared before cacheMap because field initializers run
     * in textual order; declared below it, the initial map would get a null listener.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                // The string resource is formatted with the path of the file that could not be
                // deleted.
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map every public item method reads and writes; replaced by switchToFile and
     * mergeAndDelete, and set to null in onDestroy, which is why those methods check for null. Its
     * status listener is attached in onCreate, because statusListener is declared further down and
     * is still null when this initializer runs.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Looks up the map for fileName in the static registry. If none is registered, the live map
     * (with doMerge) or an empty one is registered now and a load is started; the loader's LOADED
     * broadcast comes back here with doMerge set. currentFileName is set at once, so that
     * broadcast matches.
     */
    private void switchToFile(String fileName, boolean doMerge) {
        AudioCacheMap loadedMap = getCacheMap(fileName);
        if (loadedMap == null) {
            // Without doMerge a fresh empty map is used, since switchCacheFile has already
            // registered the old map under the old name; with doMerge the live map itself becomes
            // the new file's placeholder.
            if (!doMerge || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            // Every map made current gets statusListener, so its status changes keep stamping
            // lastChangeTime and reaching broadcasts.
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            // A map taken from the registry gets this service's delete and status listeners before
            // it becomes the live map.
            loadedMap.deleteListener = mapListener;
            loadedMap.statusListener = statusListener;
            // If the registry still holds the placeholder registered before the load, loadedMap is
            // cacheMap and merge is skipped; otherwise the placeholder is passed to the loaded
            // map's merge.
            if (doMerge && cacheMap != null && loadedMap != cacheMap) {
                loadedMap.merge(cacheMap);
            }
            cacheMap = loadedMap;
        }
        currentFileName = fileName;
    }

    // Merges a loaded cache file into the current cache, then removes the stored file.
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        // The current file is never merged into itself or deleted, so a merge request for it
        // returns false.
        if (fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap loadedMap = getCacheMap(fileName);
        if (loadedMap != null) {
            if (loadedMap != null) {
                loadedMap.deleteListener = mapListener;
                loadedMap.statusListener = statusListener;
                // The same identity check as in switchToFile: the live map is passed to the loaded
                // map's merge only when they are different objects.
                if (loadedMap != cacheMap && cacheMap != null) {
                    loadedMap.merge(cacheMap);
                }
                // The merged map becomes live and is registered under currentFileName, so that
                // name no longer points at the old object; with an empty currentFileName
                // registerCacheMap does nothing.
                cacheMap = loadedMap;
                registerCacheMap(currentFileName, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs in the background with an empty callback, so its outcome is not
            // reported.
            File f = getFileStreamPath(fileName);
            String filePath = f.getAbsolutePath();
            if (f.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {}
                }).execute(filePath);
            }
            // Marked whether or not a file existed or the delete succeeds, so startMergeAndDelete
            // will not request this file again.
            markNotFound(this, fileName);
            // The loaded map stays reachable only as the live map and under currentFileName, not
            // under the merged file's name.
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes loader results by the MERGE_AND_DELETE extra. A merge load is folded into the live
     * map through mergeAndDelete. A normal load is adopted only when it is for currentFileName.
     * Merge-load failures produce no error broadcast; a not-found result only sets the not-found
     * mark.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // Merge loads come from startMergeAndDelete and never set loadingFileName, so this
                // branch leaves loadingFileName alone.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean result = mergeAndDelete(fileName);
                    if (result) {
                        // Stamping lastChangeTime after a merge makes the next saveIfChanged write
                        // the combined map under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // switchToFile now finds the loaded map in the registry and, with doMerge set,
                    // passes the placeholder map that was live during loading to its merge.
                    switchToFile(fileName, true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                // Only the load being tracked counts; a CANCELLED for another name is dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file only sets the not-found mark, so
                // startMergeAndDelete does not ask for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped silently; a normal load error is reported only
                // when it names the load in flight.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts the loader unless the same file is already loading; loadingFileName is set before
     * startService and cleared by the loader receiver. It does not change currentFileName, so a
     * load for any other name is ignored when its LOADED arrives.
     */
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load started directly satisfies a waiting pendingFileName for the same name.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Each outgoing broadcast goes through LocalBroadcastManager, so it stays inside this process,
     * and carries CATEGORY_DEFAULT. IntentFilter matching requires every category of the intent to
     * be in the filter, so a listener must add CATEGORY_DEFAULT too, as the receivers in this
     * class do.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic failure with an empty FILE extra and no ERROR_MESSAGE; saver, loader and
     * downloader paths all use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but names the file and includes a readable
     * message.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the requested URL already has a file on disk and no download is
     * started.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes into FROM_URI; mapListener passes the map's file name there, and
     * deleteItem passes the URL.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", url);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results of AudioCacheUpdater runs, which updateCacheMaps starts for downloads that
     * belong to another cache file. SAVED fires the autoplay PendingIntent and reports DOWNLOADED.
     * A URL still in pendingUrls also releases its share of downloadCount, and the last release
     * saves the live map if it changed and removes the foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A PendingIntent that has been cancelled is ignored; the download
                                // is still reported below.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URL is still pending here only when the downloader receiver did not
                    // release it, because the live map did not track it and the result named
                    // another file; this branch releases it instead.
                    if (isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --downloadCount;
                        // Clamped at zero so an extra result cannot push the count negative and
                        // throw off later downloads. Example: two queued downloads give 2; the
                        // first release leaves 1, the second leaves 0 and triggers the save.
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification, which shares
                            // the foreground notification id.
                            stopForeground(true);

                        }
                    } else {
                        // A URL that is not pending is still reported, but downloadCount and the
                        // foreground state are left alone.
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so each progress update changes the same builder; startDownload
     * resets the content text to "" to clear a file name left by an earlier progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the "audio_cache" channel that onCreate creates on Android
            // O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/' or, only when there is no '/', after the last backslash;
     * a path with neither comes back unchanged and null gives "". Example: "a/b/c.mp3" gives
     * "c.mp3", and "x" gives "x".
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int offset = path.lastIndexOf('/');
        if (offset < 0) {
            offset = path.lastIndexOf('\\');
        }
        if (offset >= 0) {
            path = path.substring(offset + 1);
        }
        return path;
    }

    /**
     * Turns downloader events into map updates, local broadcasts, progress notifications and
     * downloadCount bookkeeping. An event applies to the live map when its AUDIO_CACHE_FILENAME
     * equals currentFileName or the live map already tracks the URL. A DOWNLOADED event naming
     * another file is also passed on through updateCacheMaps.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.AUDIO_CACHE_FILENAME");
            // The file name was taken from currentFileName when the download or cancel was
            // requested; after a switch it no longer matches, and only the tracked check can
            // connect the event to the live map.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH");

                        cacheMap.setStatus(url, CacheState.DOWNLOADING);
                        // Marks the URL pending so its later result releases the count; a URL this
                        // service queued is already in the set and keeps one entry.
                        addPendingUrl(url);

                        Intent intentDownloading = new Intent();
                        intentDownloading.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.DOWNLOADING");
                        intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                        intentDownloading.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", url);
                        intentDownloading.putExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intentDownloading);

                    }
                }
            }

            if ("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH");

                        // The status change fires statusListener and stamps lastChangeTime, so the
                        // saveIfChanged below finds something to save.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, which would otherwise make
                        // isPendingDownload false and skip the release of downloadCount.
                        boolean isPending = isCurrentFile || isPendingDownload(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        if (isPending) {
                            --downloadCount;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);

                            }
                        }
                    }

                    // Also runs when the live map tracked the URL but the event names another
                    // file, so both the live map and that file get the result.
                    if (!isCurrentFile) {

                        String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH");

                        AudioCacheService.this.updateCacheMaps(intent, fileName, url, path);

                    }
                }

                // Each action branch returns, so the checks after it are not evaluated for an
                // event already handled.
                return;
            }

            if ("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.isTracked(url))) {
                    long read = intent.getLongExtra("com.ixlerel.dev28802.app853565.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev28802.app853565.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH");
                    // Only the last path segment is shown as the notification text; a missing
                    // TO_PATH shows an empty text.
                    String fileNameOnly = path != null ? getFileNameFromPath(path) : "";
                    Notification notification = getNotificationBuilder().setContentText(fileNameOnly)
                            .setProgress((int) total, (int) read, false)
                            .build();
                    // Uses the same id as startForeground, so the progress update replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.isTracked(url))) {
                    // The map records CANCELLED whether or not the URL was pending; only a pending
                    // URL or one for the current file releases downloadCount.
                    cacheMap.setStatus(url, CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }

                }

                return;
            }

            if ("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheState.ERROR);
                    // The downloader's message is sent in the FILE extra of an ERROR broadcast;
                    // without a message the generic broadcastError is used.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intentError = new Intent();
                        intentError.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.ERROR");
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra("com.ixlerel.dev28802.app853565.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(intentError);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as CANCELLED: the count drops once per pending URL or
                    // event for the current file, and the last release saves if changed and leaves
                    // the foreground state.
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }

                }
            }

        }
    }

    /**
     * Forwards a download result for another cache file to AudioCacheUpdater as SET_DOWNLOADED.
     * All of the downloader's extras are copied, including any autoplay PendingIntent, and then
     * the file name, KEY and PATH are set over them. Nothing is sent unless file name, URL and
     * path are all non-empty. AudioCacheUpdaterReceiver reads the same KEY, PATH and AUTOPLAY
     * names from the updater's broadcasts.
     */
    private void updateCacheMaps(Intent data, String fileName, String url, String path) {

        if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {


            Intent intent = new Intent("com.ixlerel.dev28802.app853565.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (data != null) {
                intent.putExtras(data.getExtras());
            }

            intent.putExtra("com.ixlerel.dev28802.app853565.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.ixlerel.dev28802.app853565.extra.KEY", url);
            intent.putExtra("com.ixlerel.dev28802.app853565.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asks the loader for fileName with MERGE_AND_DELETE set; the loader receiver then merges the
     * result into the live map through mergeAndDelete and deletes the stored file. Names marked
     * not found and the current file are skipped. loadingFileName is not set, so this can run
     * alongside a normal load.
     */
    public final void startMergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev28802.app853565.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private NotificationManager notificationManager;
    /**
     * Number of downloads queued by startDownload and not yet released by a result broadcast; the
     * service stays in the foreground while it is above zero.
     */
    private int downloadCount;
    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so onCreate must
     * run before any of them.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Creates the broadcast manager, notification channel and four receivers that the rest of
        // the class depends on. Each receiver is registered only when its field is null, so none
        // is registered twice.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; the "audio_cache" channel is
        // created here before any notification that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache"
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Normally the field initializer's map is kept; a null or EMPTY map is replaced with a
        // fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // The initial map was built before statusListener was initialized, so the status listener
        // is attached here.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is tracked when the saver receiver starts listening.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app853565.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Makes fileName the current cache file; a switch to the current name does nothing. The first
     * switch, while no name is set, keeps the live map with doMerge, so items added before any
     * file was chosen carry over. Later switches register and save the old map under the old name,
     * then switch without merging. Example: from "a" to "b" with nothing registered for "b": "a"
     * is registered and saved, an empty map is registered for "b", and a load of "b" starts.
     */
    public final void switchCacheFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        switchToFile(fileName, false);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves the live map, under whatever name is given, even one other than
     * currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Saves under currentFileName; while that is still empty, startSaving returns without saving.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Attached to every map made live. Each change stamps lastChangeTime, rebroadcasts the new
     * state as STATUS_CHANGE and then forwards it to listener when one is set.
     */
    private CacheMonitor.StatusListener statusListener = new CacheMonitor.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(url, cacheState);
            if (listener != null) {
                listener.onStatusChanged(url, cacheState);
            }
        }
    };

    /**
     * The state travels as its enum name in STATUS, and the URL in the FILE extra.
     */
    private void broadcastStatus(String url, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app853565.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.STATUS", cacheState.name());
        intent.putExtra("com.ixlerel.dev28802.app853565.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps the final saveIfChanged from being dropped as a
            // repeat of a save still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay reachable through the static registry, where startSaving registers
            // it, so its listeners are cleared to stop it calling back into this destroyed
            // service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.START")) {
            if (action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later than
                // lastSaveTime.
                boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChangedSinceSave()) {
                    // If no name was given and no file is current, fileName is empty or null and
                    // startSaving returns without saving.
                    saveCache(fileName);
                }
            } else if (action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                startLoading(fileName);
            } else if (!action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI"),
                            intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ixlerel.dev28802.app853565.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Queues a plain download: the cached file is used if present, and there is no autoplay.
     */
    public final boolean downloadItem(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * The path argument is the map key and goes out as FROM_URI. A cancel is sent only when the
     * live map shows QUEUED or DOWNLOADING. The result comes back as a downloader CANCELLED
     * broadcast, which releases the count.
     */
    public final void cancelDownload(String path) {
        if (cacheMap == null || path == null || path.length() <= 0) {
            return;
        }
        CacheState status = cacheMap.getStatus(path);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.ixlerel.dev28802.app853565.FileDownloader.action.CANCEL"
                    , null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", path);
            intent.putExtra("com.ixlerel.dev28802.app853565.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixlerel.dev28802.app853565.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached on disk (marked READY with
     * ALREADY_IN_CACHE sent), or newly queued. Returns false for a null map, an empty URL or an
     * unavailable cache. The pending check comes first, so a repeat request never queues a second
     * download or counts twice.
     */
    public final boolean startDownload(String url,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent pendingIntent) {
        if (isPendingDownload(url)) {
            return true;
        }
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!overwrite) {
            // Being cached in the map is not enough; if the file is gone from disk, the request
            // falls through and downloads it again.
            if (cacheMap.isCached(url)) {
                String cachePath = cacheMap.getCachePath(url);
                File cachedFile = new File(cachePath);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(url, CacheState.READY);
                    broadcastAlreadyInCache(url, cachePath);
                    return true;
                }
            }
        }
        if (CachePrefs.isCacheAvailable()) {
            // The foreground notification goes up, and downloadCount is incremented, only for a
            // download that is queued; its result broadcast takes them down again.
            showForegroundNotification(
                    getNotificationBuilder()
                            .setContentText("")
                            .build()
            );
            // Set to QUEUED before the downloader starts, so cancelDownload, which checks for
            // QUEUED or DOWNLOADING, can cancel it from now on.
            cacheMap.setStatus(url, CacheState.QUEUED);
            // The return value of mkdirs is ignored; a directory that already exists is fine.
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The new path is stored in the map, and TO_PATH is read back from the map, so both
            // hold the same path.
            String targetPath = cacheMap.createCachePath(url);
            this.cacheMap.setCachePath(url, targetPath);
            Intent targetIntent = new Intent(this, FileDownloader.class);
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", url);
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TO_PATH", this.cacheMap.getCachePath(url));
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.ACCEPT_HEADER", "audio/*");
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", autoplay);
            // The current file name at request time goes with the download; FileDownloaderReceiver
            // later compares it with currentFileName to detect a switch.
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUDIO_CACHE_FILENAME", currentFileName);
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The overwrite parameter only controls the cache check above; the downloader is
            // always sent false.
            targetIntent.putExtra("com.ixlerel.dev28802.app853565.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            targetIntent.putStringArrayListExtra("com.ixlerel.dev28802.app853565.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            startService(targetIntent);
            // Added after queuing; a later request for this URL then returns true at the top
            // without queuing again.
            addPendingUrl(url);
            return true;
        }
        // False means the cache is not available.
        return false;
    }

    /**
     * Each call counts one download and posts the same notification id, so several downloads share
     * one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This setter and the other item setters below do nothing when cacheMap is null, as it is
     * after onDestroy.
     */
    public final void setItemStatus(String url, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, flag);
        }
    }

    public final void setItemSize(String url, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(url, size);
        }
    }

    public final void setItemSizeAndStatus(String url, int size, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(url, size, status);
        }
    }

    /**
     * Returns true whenever the cache is available and the URL is cached, even though the file
     * delete runs later and may fail; the outcome arrives as a DELETED or ERROR broadcast. An
     * entry whose file is already gone is reset at once with no broadcast, and an entry with an
     * empty stored path is left unchanged but still returns true.
     */
    public final boolean deleteItem(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (CachePrefs.isCacheAvailable()) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getCachePath(url);
                    final AudioCacheMap map = cacheMap;
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // The callback runs after the background delete, maybe
                                        // after onDestroy, so it updates the map used when the
                                        // delete started.
                                        map.setDownloaded(url, false);
                                        map.setStatus(url, CacheState.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already missing, so the entry is marked not downloaded
                            // and READY straight away.
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no live map.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * This and the readers below return false or "" when there is no live map, as after onDestroy.
     */
    public final boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getCachePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(url);
        }
        return "";
    }

    public final String getItemFileName(String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Full path of a file name in the cache directory; "" when there is no cache directory.
     */
    public final String getFilePath(String fileName) {
        String directory = getCacheDirectory();
        if (directory.length() <= 0) {
            return "";
        }
        return new File(directory, fileName).getPath();
    }

    /**
     * Records positionMs for the URL in the live map; it does nothing when there is no live map.
     */
    public final void setPosition(String url, int positionMs) {
        if (cacheMap != null) {
            cacheMap.setPosition(url, positionMs);
        }
    }

}
