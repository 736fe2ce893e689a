/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the loaded or expanded playlist in a static field shared by the whole process. Each
 * request first records a status through setStatus, which writes both a volatile field and a
 * SharedPreferences entry, so other components can poll it through readStatus and its helpers even
 * when no service instance exists. Outcomes are reported as local broadcasts that carry the status
 * name, the filename or the playlist id. Cancel requests are caught in onStartCommand on the main
 * thread before they queue, so they can stop a loader or expander the worker is still running.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596053650_5f32262b07_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so a receiver can rebuild a
     * broadcast name from getActionPrefix, for example the prefix plus broadcast.ERROR.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREFS_NAME = "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set by a cancel request on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the persisted status for this instance; broadcastError and the not-loaded
     * broadcast read the name from here, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, and the next field holds the expander of the
     * latest expand, so onStartCommand and onDestroy on the main thread can cancel them while the
     * worker uses them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its age; without this extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596053650_5f32262b07_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when none has been stored yet; it
     * needs only a context, not a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand
        // can be followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static so it outlives each service instance: an IntentService stops itself once its queue is
     * empty, and a later expand or save request reads the playlist an earlier load left here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1596053650_5f32262b07_PlaylistManager() {
        super("Audioplayer_1596053650_5f32262b07_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so only a load in progress is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED; //  cancel if not finished loading
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); //  cancel if not finished expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: status LOADING, then loadPlaylist, which sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, then exactly one loaded, not-loaded or error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //  defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, because a cancel from onStartCommand can arrive
                // while it runs; any of the three cancel signals turns the result into
                // CANCELLED_LOADING and drops the playlist.
                if (cancelled || (storage != null && storage.isCancelled() || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    //  set the current playlist
                    if (playlist != null) { //  loaded successfully
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; a stale, missing or
                        // failed load leaves the previous one in place.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    final Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist set, e.g. STALE when the file is older than
                    // the max age or NOT_FOUND when it does not exist, so receivers can tell these
                    // cases apart.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist an earlier load left in currentPlaylist; without
                // one there is nothing to expand.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must be supplied: a missing one reads as 0, which is not a valid
                // resource id, so getStringArray throws.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when requested and the filename is not empty; a null
                // filename still passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res = null;
                String[] filenames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist expandedPlaylist;

                // A cancel that came before this point skips the expansion and reports
                // CANCELLED_EXPANDING here, which is why the final error branch tests !cancelled
                // instead of reporting a second time.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if ((res = getResources()) != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it while the
                    // expansion runs.
                    Playlist.PlaylistExpander expanderLocal = expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        filenames = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist inherits the source playlist's defaults, cover art
                        // and shuffle and repeat modes; the four arrays supply the tracks.
                        expanderLocal.defaultArtist = playlist.defaultArtist;
                        expanderLocal.defaultAlbum = playlist.defaultAlbum;
                        expanderLocal.defaultGenre = playlist.defaultGenre;
                        expanderLocal.coverArt = playlist.coverArt;
                        expanderLocal.shuffleMode = playlist.shuffleMode;
                        expanderLocal.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expanderLocal.expand(filenames, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel during expansion wins over a built result, which is then discarded
                // without replacing currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist; currentPlaylist is replaced
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) { //  expanded successfully
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers get that broadcast
                    // before the saved or error one, and the status moves from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in currentPlaylist; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, not when the worker reaches it, so a
        // cancel can interrupt the request being handled; stopSelf ends the service, which runs
        // onDestroy, and the super call still queues the cancel intent, which onHandleIntent
        // ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) storage.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Replaces any previous loader, so a later cancel targets this load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            Playlist playlist = null;
            try {
                // Taken before the header is read, so the age is measured from when the load
                // started.
                long nowMillis = System.currentTimeMillis();
                storage.readHeader(this, filename);
                // A failed or cancelled load that throws nothing returns null; a failed one sets
                // ERROR_LOADING, a cancelled one leaves the status at LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long loadedMillis = storage.lastModified;
                    long millisAge = nowMillis - loadedMillis;
                    // Stale when the file is older than the max age or dated in the future.
                    // Example: max age 86400000 (one day) and lastModified two days ago give an
                    // age of 172800000, so STALE and no playlist; a max age of 0 or less skips
                    // this test.
                    if (maxAgeMillis > 0 && (millisAge < 0 || millisAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The listener hears only of a fresh playlist; the caller still applies
                        // its cancel check before making it currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // On failed validation nothing is written; the status becomes ERROR_SAVING and an error
        // broadcast goes out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the write; keeping it in storage while the status is
        // SAVING makes onDestroy leave it alone.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves this instance's broadcasts; the preference serves readStatus in other
     * components and in later instances.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Carries the current status name; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }
}
