/*
 * Loads, expands and saves playlists on the IntentService worker thread, and keeps the result in
 * the static currentPlaylist that the expand and save actions read. The usual order is a load
 * first, then an optional expand that replaces the loaded playlist, then a save. Each step records
 * its PlaylistStatus in SharedPreferences through setStatus, so other components can poll progress
 * with readStatus and the is* helpers. Outcomes go out as local broadcasts that carry the status
 * name, file name or playlist id. Cancel is handled in onStartCommand on the main thread, which
 * sets flags that the worker checks after each long step.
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

public class Audioplayer_1596049120_222cee85e4_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager";
	/**
	 * Static, so it is shared by every instance of the service and outlives each one. Load, expand
	 * and setCurrentPlaylist write it, and expand, save and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that cancel and onDestroy can mark that
	 * loader CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Only ACTION_CANCEL sets this, and no shown code clears it, so every later load or expand in
	 * the same instance sees it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager = null;
	
	/* action: actions et broadcasts */
	private static final String ACTION_PREFIX = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String CATEGORY_ACTION = "android.intent.category.DEFAULT";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/* extras */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev28802.app853565.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Constructeur
	 */
	public Audioplayer_1596049120_222cee85e4_PlaylistManager() {
		super("Audioplayer_1596049120_222cee85e4_PlaylistManager");
	}
	
	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts sent through this manager reach only receivers in this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 h, used when the extra is absent;
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (null != fileName && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns; playlistExpander may be
				// left over from an earlier expand in this instance.
				if (cancelled || (null != playlistStore &&  playlistStore.isCancelled()) || (null != playlistExpander &&  playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (null != playlist) {
					if (null != playlist) {
						Intent intentPlaylistLoaded = new Intent();
						intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(CATEGORY_ACTION);
						// currentPlaylist is replaced before the broadcast, so receivers can
						// already fetch it with getCurrentPlaylist.
						currentPlaylist = playlist;
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
					}
				} else {
					Intent intentPlaylistNotLoaded = new Intent();
					intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentPlaylistNotLoaded.addCategory(CATEGORY_ACTION);
                    // Carries the status that loadPlaylist left, for example STALE or NOT_FOUND,
                    // so receivers can tell why nothing was loaded.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on whatever the last load or expand stored; with nothing stored it
				// ends in ERROR_EXPANDING.
				final Playlist originalPlaylist = currentPlaylist;
				if (null != originalPlaylist) {
					String playlistId = originalPlaylist.id;
					Playlist expandedPlaylist = null;
                    // The four array ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (null != originalPlaylist) {
							final Resources r = getResources();
							if (null != r) {
								// The expander starts from the original id and name, and the
								// copies below carry its defaults and play modes into the built
								// playlist.
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (null != playlistExpander) {
									String[] trackFiles = r.getStringArray(filesResId);
									String[] trackTitles = r.getStringArray(titlesResId);
									String[] trackDescriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									playlistExpander.defaultArtist = originalPlaylist.defaultArtist;
									playlistExpander.defaultAlbum = originalPlaylist.defaultAlbum;
									playlistExpander.defaultGenre = originalPlaylist.defaultGenre;
									playlistExpander.coverArt = originalPlaylist.coverArt;
									playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
									playlistExpander.repeatMode = originalPlaylist.repeatMode;
									// The four arrays are passed in parallel, one entry per track.
									expandedPlaylist = playlistExpander
											.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					} else {
						// l'annulation est signalee, puis le traitement se poursuit sans playlist etendue
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					// Catches a cancel that came from onStartCommand while expand ran, and returns
					// before currentPlaylist changes.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(CATEGORY_ACTION);
							// The switch happens after AudioService has been told and before
							// receivers get the broadcast.
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// l'annulation est traitee dans onStartCommand
				;
			}
		}
	}

	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While a save is running its loader is left alone, so the file write is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning())) playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so cancel reaches a load
			// or expand that is still busy on the worker. The intent is still queued by super and
			// then does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistStore) playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				if (null != playlistExpander) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Helper methode pour etre appele a partir d une activite ou un service
	 */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596049120_222cee85e4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Max age 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Charge une playlist depuis un fichier
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) {
			try {
				long thisTime = System.currentTimeMillis();
				playlistStore.readHeader(this, fileName);
				// Returns null; a failed read sets ERROR_LOADING, a cancelled one leaves LOADING.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return result;
				long fileAge = thisTime - playlistStore.lastModified;
				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Sauve la playlist dans un fichier et envoie un broadcast si Ok sinon un broadcast d'erreur
	 */
	private void savePlaylist(final Playlist aPlaylist, final String fileName) {
		boolean dontBroadcastError = false;
		if (null != aPlaylist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces playlistStore, so a cancel or onDestroy during the save acts
			// on this loader.
			playlistStore = new Playlist.PlaylistLoader(aPlaylist);
			if (null != playlistStore) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					dontBroadcastError = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!dontBroadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Envoi les broadcasts d'erreur
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(ACTION_ERROR);
		intentError.addCategory(CATEGORY_ACTION);
        // The broadcast reports the current status, so every caller calls setStatus before this.
        intentError.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) intentError.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId) intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intentError);
	}
	
	/**
	 * Envoi le broadcast de sauvegarde de fichier
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_ACTION);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Helper methode
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes to disk before returning, so a readStatus call made right after
				// setStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Change le status et l'enregistre dans les preferences
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Helper methode
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Helper methode
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This can be called from any ContextWrapper, such as an activity, because the preferences
		// file is private to the app, not to the service.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Helper methode
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper methode
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper methode
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper methode
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the shared playlist directly, with no status change and no broadcast.
		currentPlaylist = playlist;
	}
}
