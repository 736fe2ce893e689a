package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager
 *
 * An IntentService to load, expand and save the shared playlist.
 *
 * The current status is persisted in shared preferences so that other
 * components can query it, and results are sent as local broadcasts.
 * Since intents added to an IntentService are queued, use those broadcasts
 * to see when the PlaylistManager thread is done working on a Playlist
 * before doing other things with it.
 */
public class Audioplayer_1596053635_88bb8fad1f_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast below goes through it, so nothing is sent before onCreate
	 * has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	// Status persistence
	private static final String PREFS_NAME = "com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and readStatus looks it up.
	 */
	private static final String STATUS = "STATUS";

	// Broadcasts & intents
	private static String ACTION_PREFIX = "com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.";
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	private final static String EXTRA_PREFIX = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Shared data
	private static Playlist sharedPlaylist;

	// Loading
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in an int, so the int product does
	 * not overflow.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Saving
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Playlist expanding (filling in metadata and overriding track info)
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private volatile Playlist.PlaylistExpander expander;


	public Audioplayer_1596053635_88bb8fad1f_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1596053635_88bb8fad1f_PlaylistManager");
	}

	/*
	 * getActionPrefix
	 *
	 * Returns the action prefix used by this service's actions and
	 * broadcasts, so that they do not clash with those of other apps.
	 *
	 */
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/*
	 * setSharedPlaylist
	 *
	 * Replaces the last loaded playlist with a new one.
	 *
	 */
    static void setSharedPlaylist(Playlist p)
    {
		// Store the playlist
		sharedPlaylist = p;
	}

	/*
	 * readStatus()
	 *
	 * Called to determine the current status of PlaylistManager.  This
	 * status varies with the stage of playlist loading, saving, etc.
	 * It is read from shared prefs, where setStatus() persists it.
	 *
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored string comes from status.name(), so valueOf round-trips it. Any other string
		// under this key would make valueOf throw.
		if ((p != null) && p.contains(STATUS))
			returnValue = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return returnValue;
	}

	/*
	 * setStatus()
	 *
	 * Set PlaylistManager's status and persist it for the benefit of
	 * other threads that might want to query it.
	 *
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Change own status
		this.status = status;

		// Persist status in shared prefs
		persistStatus(STATUS, status);
	}

	/*
	 * persistStatus
	 *
	 * Stores a changed status to shared prefs.
	 *
	 */
	private void persistStatus(String property, PlaylistStatus status)
	{
		// Store status in shared prefs
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != p)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString(property, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/*
	 * getSharedPlaylist
	 *
	 * Returns the last-loaded or most recently changed Playlist,
	 * which may be null.
	 *
	 */
    static Playlist getSharedPlaylist()
    {
		return sharedPlaylist;
	}

	/*
	 * isExpanding()
	 *
	 * Help other components figure out whether PlaylistManager is
	 * still expanding a Playlist.
	 *
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * isSavingOrExpanding()
	 *
	 * Help other components figure out whether PlaylistManager is
	 * still expanding or saving a Playlist.
	 *
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get a broadcast manager
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Lifecycle: onDestroy
    @Override
    public void onDestroy()
    {
    	// Cancel any Playlist loading that needs to be done
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
		    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;

		// Cancel any playlist expanding that needs to be done
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		// While SAVING, the loader is left running so a save is not cut off. Both cancels are
		// issued before the base class tears the service down.
		super.onDestroy();
    }

	// Load a saved Playlist, rejecting it if it is older than maxAge
	// (a maxAge of zero or less accepts any age)
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;
		long lastModified = 0;

		// Create a playlist loader
		loader = new Playlist.PlaylistLoader();
		try
		{
			if (loader != null)
			{
				// Get the time right now
				long now = System.currentTimeMillis();

				// Load the Playlist's details before loading the Playlist
				loader.readHeader(this, filename);
				
				// Go on only if loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Get the playlist last-modified date, if any
					lastModified = loader.lastModified;

					// See if file is too old
					long age = now - lastModified;
					// With maxAge 86,400,000, a file modified 25 h ago has age 90,000,000 and is
					// STALE. A negative age, meaning a timestamp in the future, is also STALE
					// unless maxAge <= 0.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						// Now, load it
						ret = loader.readPlaylist(this);
						
						// FRESH is set before the playlist is handed to AudioService.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						// Returns null, so the caller broadcasts NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null when stale, not found, unreadable, or when the header read was cancelled or failed.
		return ret;
	}

	// Save a non-null Playlist
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((null != p) && (null != filename) && (!"".equals(filename)))
		{
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// If the code got this far, then there was an error condition somewhere
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so the status must be set first.
		broadcastError(filename, null);
	}

	// Process intent
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load action: load/instantiate a new Playlist
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Get Intent values
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent sends 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS);

				// If the filename exists, then...
				if ((null != filename) && (!"".equals(filename)))
				{
					// Load the Playlist
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// If loading might have already been cancelled, ...
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
					    ((expander != null) && expander.isCancelled()))
					{
						// Mark this as cancelled and broadcast an error message
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Reached if onStartCommand cancelled anything, even after loading
						// finished.
						broadcastError(filename, null);
					}
					else
					{
						// Otherwise, finish up loading the playlist (or declare
						// that it couldn't be loaded) and broadcast an appropriate message
						if (null != newPlaylist)
						{
							// Broadcast
							if (newPlaylist != null)
							{
								// Create a broadcast message
								Intent message = new Intent();
								// sharedPlaylist is assigned before the send, so receivers calling
								// getSharedPlaylist get the new playlist.
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Store the playlist
								sharedPlaylist = newPlaylist;

								// Attach the filename to the message as an extra
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								// Send the message
								broadcaster.sendBroadcast(message);
							}
						}
						else
						{
							// Broadcast error
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the header read failed.
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(message);
						}
					}
				}
				else
				{
					// Broadcast an error when initial conditions were not met
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename.
					broadcastError(filename, null);
				}

				// Action: load over
			}
		    // Or do the processing of another (expand?) action
			else if (ACTION_EXPAND.equals(action))
			{
				// Get resources for tracks and otherwise
				setStatus(PlaylistStatus.EXPANDING);

				// Get a pointer to the playlist (which might be null)
				Playlist p = sharedPlaylist;
				// Expanding works on the playlist stored by an earlier load or set call.
				if (p != null)
				{
					// Get the playlist id
					String id = p.id;

					// Get resources
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one is left to the check in
					// savePlaylist.
					boolean saveAfterExpanding =
						!"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the extra playlist data
					Playlist expandedPlaylist = null;
					// A cancel received before expanding starts skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Expand the playlist
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null)
							{
								// Get resources
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);

								// Copy in some properties
								expander.defaultArtist = p.defaultArtist;
								expander.defaultAlbum = p.defaultAlbum;
								expander.defaultGenre = p.defaultGenre;
								expander.coverArt = p.coverArt;
								expander.shuffleMode = p.shuffleMode;
								expander.repeatMode = p.repeatMode;

								// Expand it
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expanding process was cancelled, ...
					if ((expander != null) && expander.isCancelled())
					{
						// Checked after expand returns, because expander.cancel() can be called
						// from the main thread while expand runs.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						// Otherwise, if the expanded playlist exists, ...
						if (expandedPlaylist != null)
						{
							// Update the playlist
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast the expanded Playlist
							if (expandedPlaylist != null)
							{
								// Create a broadcast message
								Intent message = new Intent();
								// As with loading, sharedPlaylist is replaced before the broadcast
								// goes out. The save, if requested, follows the broadcast.
								message.setAction(BROADCAST_PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);

								// Store the playlist
								sharedPlaylist = expandedPlaylist;

								// Attach info
								message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								// Send the message
								broadcaster.sendBroadcast(message);
							}

							// Save playlist
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, playlistFilename);
						}
						else if (!cancelled)
						{
							// Else, broadcast an error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Reached when resources were unavailable or expand produced no
							// playlist.
							broadcastError(null, id);
						}
					}
				}
				else
				{
					// Else, broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist has been loaded, so there is no id to report.
					broadcastError(null, null);
				}
			}
			// ...or do the processing of another (save?) action.
			else if (ACTION_SAVE.equals(action))
			{
				// Save the shared Playlist to a file
				setStatus(PlaylistStatus.SAVING);

				// Write the playlist to an internal file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null sharedPlaylist or filename ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * onStartCommand
	 *
	 * Used to set the service's "cancelled" member to true and cancel any loading or
	 * expanding process that might be ongoing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Get the action, and if it's what we're expecting ...
		if (intent != null)
		{
			// Get the action and process the intent
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander while the worker is still busy.
			if (ACTION_CANCEL.equals(action))
			{
				// Set the cancelled state and cancel loading actions
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;

				// Also cancel any expansion, if it's possible
				if (null != expander)
					expander.cancel();

				// Try to stop the service
				stopSelf();
			}
		}

		// The base class queues every intent, including CANCEL, which does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * buildLoadIntent
	 *
	 * Helper function to return an intent ready to be sent
	 * to call PlaylistManager's onHandleIntent() with the proper data.
	 * It can be sent to startService to load a Playlist of
	 * a given filename; the max age is set to zero, so the saved
	 * Playlist is always considered current when loaded.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		// An explicit intent, so it reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Must be 0L: getLongExtra ignores an int extra and would fall back to the one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * broadcastPlaylistSaved
	 *
	 * Broadcasts a Playlist-saved message
	 *
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// Create a broadcast message
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Attach the filename
		message.putExtra(EXTRA_FILENAME, filename);
		
		// Send the message
		broadcaster.sendBroadcast(message);
	}

	/*
	 * broadcastError
	 *
	 * Broadcasts an error message
	 *
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create a broadcast message
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Attach the status, filename and playlist id
		message.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			message.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Send the message
		broadcaster.sendBroadcast(message);
	}
}
