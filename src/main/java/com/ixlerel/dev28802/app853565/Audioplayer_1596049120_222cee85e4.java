/*
 * Runs an audio player screen: a scrollable track list backed by a Playlist, transport buttons, a
 * seek bar, and shuffle and repeat indicators. On create the playlist is either built directly
 * from resource arrays or requested from the playlist manager service, whose result arrives as a
 * local broadcast in PlaylistManagerReceiver and is handed to the bound AudioService through
 * mergePlaylist. Playback commands go to the service as startService intents, and
 * AudioServiceReceiver updates the seek bar, title and buttons from the service's broadcasts only
 * while isPlayingPlaylist holds. Row context menus set a track as ringtone, notification or alarm
 * through a permission chain, share it, or open a track-info dialog filled by a background
 * metadata task. Shuffle and repeat modes are kept in shared preferences, and those stored values
 * override the playlist's or the service's own modes. The service binding and the broadcast
 * receivers are set up in onStart and torn down in onStop.
 */
package com.ixlerel.dev28802.app853565;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row-tap and row-context-menu listener: refreshList passes it to the
 * TrackListAdapter, which calls back into onItemClick and onCreateTrackContextMenu with a playlist
 * position.
 */
public class Audioplayer_1596049120_222cee85e4 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Name of the playlist file given to the playlist manager service on load, expand and save,
	 * and used to build the reload intent attached to cached playback.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1596049120_222cee85e4_playlist.json";
	/**
	 * Cache data file handed to startMergeAndDelete once the cache service connects; that call
	 * runs after switchCacheFile has switched the service to CACHE_DATA_FILENAME below.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1596049120_222cee85e4_cache.dat";
	/**
	 * Cache file the cache service is switched to when it connects.
	 */
	private static final String CACHE_DATA_FILENAME = "audio_cache.dat";
	/**
	 * Path stamped on every playlist built here, both when building from resources and when
	 * seeding an expansion.
	 */
	private static final String PLAYLIST_PATH = "Audioplayer_1596049120_222cee85e4/playlist_0";
	/**
	 * Shared preference file holding the shuffle and repeat modes; it is looked up by name, so
	 * every instance of this activity sees the same values, unlike the list position kept through
	 * getPreferences.
	 */
	private final static String SHARED_PREF_NAME = "com.ixlerel.dev28802.app853565.AudioActivity";
	private static final String SHARED_PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The LOAD, EXPAND and SAVE actions are sent to the playlist manager service, and the five
	 * broadcast actions below are the replies that onStart registers PlaylistManagerReceiver for.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.ixlerel.dev28802.app853565.Audioplayer_1596049120_222cee85e4.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras for the playlist manager requests; the four RES_ID extras carry resource array ids,
	 * not the data itself, and SAVE_AFTER_EXPANDING asks the manager to write the file once
	 * expansion finishes.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.STATUS";

	/**
	 * START is only used for the bind in onStart; PLAY is the action placed in the pending intent
	 * built for cached playback, while ordinary play requests take their action from
	 * audioService.getPlayAction().
	 */
	private static final String ACTION_AUDIO_START = "com.ixlerel.dev28802.app853565.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.ixlerel.dev28802.app853565.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev28802.app853565.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app853565.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev28802.app853565.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.ixlerel.dev28802.app853565.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev28802.app853565.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.ixlerel.dev28802.app853565.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev28802.app853565.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev28802.app853565.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.ixlerel.dev28802.app853565.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev28802.app853565.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT";

	/**
	 * Broadcasts sent by the audio service; all five are added to the filter registered in onStart
	 * and dispatched in AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev28802.app853565.broadcast.ERROR";

	/**
	 * Used only when the cache service is not bound, to start it with a download or delete request
	 * carried in EXTRA_FROM_URI.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.ixlerel.dev28802.app853565.AudioCache.action.DELETE";

	/**
	 * Replies from SetRingtoneService and the extras of the request setAsSound sends to it.
	 */
	private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.ixlerel.dev28802.app853565.SetRingtoneService.ERROR";
	private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Intent extra naming a track index to play as soon as the playlist and service are ready;
	 * onCreate reads it only when there is no saved state, so recreation does not replay it.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, passed as the maximum playlist
	 * age on a normal start and in onRestart; onCreate passes PLAYLIST_NO_AGING instead when the
	 * track-info dialog was showing.
	 */
	private static final long PLAYLIST_ONE_DAY = 24 * 60 * 60 * 1000;
	private static final long PLAYLIST_NO_AGING = 0L;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three request codes also serve as context menu group ids, so the same value picks both
	 * the menu action and the permission result branch.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Sound types passed to SetRingtoneService and getSoundTypeName; any other value makes
	 * getSoundTypeName throw IllegalArgumentException.
	 */
	private static final int SET_AS_MEDIA_RINGTONE = 1;
	private static final int SET_AS_MEDIA_NOTIFICATION = 2;
	private static final int SET_AS_MEDIA_ALARM = 4;

	// context menu groups
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The group id of a context menu item selects the case in onContextItemSelected, and the item
	 * id inside every group is the playlist index of the row.
	 */
	private static final int MENU_GROUP_PLAY_CACHED = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Keys for the instance-state bundle; KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK
	 * are written to the activity's own preferences in saveListState instead.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Milliseconds between seek bar refreshes in progressRunnable and updateControls.
	 */
	private static final int REFRESH_DELAY = 1000;
	private static final int ROTATION_UNKNOWN = -1;
	/**
	 * Set by cacheConnection when the cache service connects and cleared on disconnect.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * On connection the service reference is taken from the binder's serviceRef, the cache is
	 * switched to CACHE_DATA_FILENAME, and only then is the older CACHE_FILENAME merged in and
	 * deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// We've bound to AudioCacheService, cast the IBinder and get
			// our interface
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCacheFile(CACHE_DATA_FILENAME);
			audioCacheService.startMergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};
	private CacheMonitor cacheMonitor;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested marks a bind already
	 * issued so onStart and playTrack do not bind twice, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Reconciles playlists when the player service connects: an empty service gets this activity's
	 * playlist, while a service already holding the same playlist wins and its instance replaces
	 * ours so the shuffle order shown matches what plays. The controls and indicators are
	 * refreshed around this so they reflect the service's state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (Audioplayer_1596049120_222cee85e4.this.audioService != null
					&& isPlayingPlaylist()
					&& Audioplayer_1596049120_222cee85e4.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist means nothing from another screen needs
				// keeping, so ours is handed over with the error count reset and auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service is not playing or its playlist is empty
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// the playlists are the same now, but there might be a
					// difference in shuffle order
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);

					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending auto-play index takes precedence over a pending refresh, which would
				// start from track 0; both markers are cleared once consumed so a later reconnect
				// does not replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true and the service is available, track 0 is played; onCreate clears it and
	 * refreshList or onServiceConnected clears it after acting.
	 */
	private boolean playlistRefreshPending;

	/**
	 * Builds the share and status text through R.string.listening_to. A non-empty title gets
	 * whichever of artist, album and year exist in parentheses, comma separated: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B" with year "2001" and no
	 * artist gives "Song (B, 2001)". Web links also get their uri after a space. With no title the
	 * uri alone is used, and a null item or empty uri formats an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) title += ", " + year;
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				// Web links carry their address in the text so a shared message points to the page
				// as well as naming the track.
				if (item.isWebLink()) {
					title = title.length() > 0
							? title + ' ' + item.uri
							: item.uri;
				}
				nowPlayingText = title;
			} else {
				String uriSegment = item.uri;
				if (uriSegment != null && uriSegment.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to format, even when the inner text is
		// empty.
		return getString(R.string.listening_to, nowPlayingText); //$NON-NLS-1$
	}

	/**
	 * Registered in onStart and unregistered and set to null in onStop, so null means not
	 * registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Records the request code and the row index in the pending fields so the dialog callbacks and
	 * onRequestPermissionsResult know which sound to set. If storage is already writable,
	 * setAsSound runs immediately and the pending fields are cleared; otherwise the system prompt
	 * is shown, preceded by a rationale dialog when Android asks for one. Example: ringtone on row
	 * 3 with permission granted calls setAsSound(3, SET_AS_MEDIA_RINGTONE).
	 */
	private void requestStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingType = type;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses the stored pendingRequestCode so the
										// reply comes back to the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audioplayer_1596049120_222cee85e4.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									default:
										// Declining clears the pending request so no later result
										// acts on it.
										pendingRequestCode = -1;
										pendingType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The request code maps to the sound type: ringtone 1 to 1, notification 2 to 2, alarm
			// 3 to 4; any other code sets nothing but still clears the pending fields.
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsSound(type, SET_AS_MEDIA_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsSound(type, SET_AS_MEDIA_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsSound(type, SET_AS_MEDIA_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingType = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file if it is no older than
	 * maxAgeMillis; the reply is ACTION_PLAYLIST_LOADED, or ACTION_PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand the playlist from resources instead.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
				this, Audioplayer_1596049120_222cee85e4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		loadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMillis);
		startService(loadIntent);
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Flashes the current-time text while playback is paused: each tick shows or hides the view
	 * according to titleBlink and then flips it, so visible and invisible alternate. stopBlinking
	 * leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
				titleBlink = !titleBlink;
			}
		}
	});
	/**
	 * View references are looked up lazily and cached; onStop clears titleView and seekBar so they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeColor = -1;
	/**
	 * State of the track-info dialog, saved in onSaveInstanceState and restored in onCreate so the
	 * dialog shows the same content after recreation; pendingTrackItem is the item whose metadata
	 * is still being fetched and trackInfoTask is that fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	MetadataTaskBase trackInfoTask;
	/**
	 * -1 in both means no permission or settings request is waiting; pendingType holds the
	 * playlist row index, not a sound type.
	 */
	private int pendingRequestCode = -1;
	private int pendingType = -1;
	/**
	 * Track index to auto-play, -1 for none; it is consumed once by refreshList or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint colors for the controls, recomputed in applyThemeColors; secondaryColor marks inactive
	 * shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913 /* 0xDFFFFFFF */;
	private int secondaryColor = -536870913 /* 0xDFFFFFFF */;
	/**
	 * These flags gate both the building of the context and options menus and the handling of a
	 * selected item, so a disabled action cannot run even if its item exists.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;
	private boolean titleBlink = false;

	/**
	 * Created on the thread that builds the activity; the metadata callbacks post their dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = ROTATION_UNKNOWN;

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEUTRAL); dismissing with back or outside goes to cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNeutralButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is shown. The playing flag is first reduced to false unless
	 * the service is playing this playlist, so playback started elsewhere leaves this screen's
	 * play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing &= isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A cache file counts as ready only if the cache service is bound, the name is non-empty and
	 * the file exists at the path the service reports. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean isCacheFileReady(String uriSegment) {
		return audioCacheService != null
				&& uriSegment != null
				&& uriSegment.length() > 0
				&& (new File(audioCacheService.getFilePath(uriSegment))).exists();
	}

	/**
	 * This screen's playlist; it may be swapped for the service's instance in onServiceConnected
	 * or for the manager's result in PlaylistManagerReceiver, so other code must not hold on to an
	 * older reference.
	 */
	private Playlist playlist;

	/**
	 * True for any non-null text differing from lastBadHtml, false for null; it decides whether a
	 * live stream's remote metadata is fetched.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings screen for this package. The pending fields are set first so
	 * onActivityResult can continue into requestStoragePermission once the user returns.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingType = type;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingType = -1;
					}
				}
		);
	}

	/**
	 * If the service has no playlist yet, the new one is handed over as it is; otherwise the
	 * current track is carried across before the hand-over.
	 */
	private void mergePlaylist(Playlist playlist) {
		// Hand the freshly loaded playlist to the audio service, keeping the
		// track that the service is currently on selected.
		if (audioService == null || playlist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isDebugEnabled();
			// Called from the receiver, the parameter and the playlist field are the same object,
			// so this compares the service's playlist with the freshly loaded one.
			if (!servicePlaylist.contentEquals((Object) this.playlist)) {
				// Only a reload of the same playlist may replace the service's list; a different
				// one returns early and leaves playback started from another screen untouched.
				if (servicePlaylist.isSamePlaylist(playlist)) {
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first as an item
					// and then by uri: if the playing track moved from index 5 to 7 in the reload,
					// index 7 is selected.
					if (currentIndex == -1 ||
							!AudioItem.same(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						currentIndex = -1;
						if (item != null) {
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(item.uri);
							}
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				} else {
					return;
				}
			}
			// The new playlist takes over the service's playback state so row indicators match
			// what is playing.
			playlist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
	}

	/**
	 * One toast is reused so a quick series of messages replaces the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * swatchColor -1 means no toolbar swatch: the primary color then comes from the toolbar
	 * theme's primary text color. The secondary color is derived from the primary through the
	 * toolbar-themed context. Transport buttons, title and times get the primary color; the
	 * shuffle and repeat indicators get the secondary one until updateShuffleIcon or
	 * updateRepeatIcon tints an active mode.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = DisplayUtils.getPrimaryTextColor(DisplayUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = DisplayUtils.getSecondaryColor(DisplayUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Below API 23 no special permission is needed, so this is true; from API 23 it asks
	 * Settings.System.canWrite.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having it.
	 */
	@SuppressWarnings("deprecation")
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the refresh menu item does not exist yet, the animation is deferred through
	 * startProgressWhenReady and onCreateOptionsMenu starts it once the menu is built.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			startProgressAnimation(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * index is a playlist row and type one of the SET_AS_MEDIA values. Checks run in order:
	 * mounted external storage, a playlist, a valid row, not a live stream, and telephony for
	 * ringtones; each failure shows its own toast. On success SetRingtoneService is started with
	 * the item, the playlist's asset folder and the type, and its reply goes to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem ai = null;

			if (playlist.isValidIndex(index)) {
				ai = playlist.getItem(index);
			}
			if (ai != null) {
				if (ai.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();

					return;
				}

				// Ringtones are refused on devices without telephony; notification and alarm
				// sounds are still allowed.
				if (!hasTelephony() && type == SET_AS_MEDIA_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(Audioplayer_1596049120_222cee85e4.this, SetRingtoneService.class);
				setRingtoneIntent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, ai);
				setRingtoneIntent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER,
						playlist.assetFolder);
				setRingtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, type);

				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text); //$NON-NLS-1$
		}
	}

	/**
	 * Moves this playlist's cursor to index, then takes the item from the adapter at the same
	 * index. Nothing is sent unless both that item and the service exist; then the service gets
	 * the playlist with errors reset and auto-resume off, and a play intent carrying the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem ai = adapter != null
				? adapter.getItem(index)
				: null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Dropping the cached title view makes setTitleText look it up again.
			titleView = null;
			// Without a connection the same play intent is also used to bind; onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Without metadata (null or the shared empty instance) only the item title is used and the
	 * stream section stays empty. With metadata the song title follows two line separators, so
	 * "Radio X" playing "Tune" becomes "Radio X", a blank line, then "Tune", and a five-line
	 * status block is built. Artist, album and year are always cleared, so onPrepareDialog hides
	 * those sections.
	 */
	private void setTrackInfoText(AudioItem item, StreamMetadata metadata) {
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = ""; //$NON-NLS-1$
		} else {
			String nl = System.getProperty("line.separator"); //$NON-NLS-1$
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + nl + nl + metadata.getSongTitle()
					: item.title;

			StringBuilder sb = new StringBuilder();

			// A non-zero status reads as online, zero as offline.
			sb.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline));
			sb.append(nl).append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners));
			sb.append(nl).append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners));
			sb.append(nl).append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners));
			sb.append(nl).append(getString(R.string.metadata_bitrate,
					metadata.bitrate));

			trackInfoShoutcast = sb.toString();
		}

		trackInfoArtist = ""; //$NON-NLS-1$
		trackInfoAlbum = ""; //$NON-NLS-1$
		trackInfoYear = ""; //$NON-NLS-1$
		trackInfoDescription = item.description;
	}

	/**
	 * statusText is kept even when the view is missing, because it is saved in the instance state
	 * and compared with the no_track text in several places.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private String statusText;

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle keeps its current drawable and is tinted with the primary color; every other mode
	 * resets the drawable and uses the secondary color, so the active state stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The screen's playlist is reshuffled when shuffle is turned on. The service's playlist is
	 * reshuffled only when its order differs from ours, so a shared or identically ordered list is
	 * not shuffled a second time. The mode is then saved with commit, a synchronous write, and a
	 * toast appears only when a message is given; the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null
							|| !servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);

		// Get the user's settings to store the shuffle mode preference
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor;
			editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Repeat-one swaps in its own drawable, and both active modes use the primary color while OFF
	 * uses the secondary one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service first, then to the screen's playlist, the icon and the
	 * preferences, so all three agree; the message works as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the user's setting
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Refreshes the seek bar and current time, then reposts itself after REFRESH_DELAY only while
	 * the service is playing, so the loop ends on its own once playback stops. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, REFRESH_DELAY);
				}
			}
		}
	};

	/**
	 * Used as the gate for reacting to the service: true only when the service's playlist is the
	 * same playlist as this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * refreshItem is the refresh menu item while the menu shows it. startProgressWhenReady records
	 * a progress request made before the menu existed. needRefreshAction keeps the refresh item in
	 * the menu and is set when the playlist is expandable.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Pause and stop are always
	 * forwarded to the service. Previous and next go to the service only while it plays this
	 * playlist; otherwise they only move the local cursor and redraw the list, without starting
	 * playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null
						? playlist.getCurrentIndex()
						: 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The stored preference wins. Because getStoredShuffleMode falls back to SEQUENTIAL when
	 * nothing is stored, the playlist and service fallbacks are reached only when the preferences
	 * object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A preference file looked up by a fixed name, shared by every instance, as opposed to
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(Audioplayer_1596049120_222cee85e4.SHARED_PREF_NAME, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name, and it never returns null, so the mode is null only when there are no
			// preferences.
			mode = Playlist.ShuffleMode.valueOf(settings.getString(SHARED_PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(SHARED_PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to 0 if none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the scroll position and, when there is a playlist, its playback state name and current
	 * index to this activity's preferences; onPause and the refresh action call it.
	 */
	private void saveListState() {
		if (layoutManager == null) return;

		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no row is fully visible. It is stored as 0 so restoreListIndex always
		// gets a valid position.
		currentPosition = currentPosition == RecyclerView.NO_POSITION
				? 0
				: currentPosition;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, currentPosition);

				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					// The scroll position and the current track are kept under different keys,
					// KEY_LIST_INDEX ("listIndex") and KEY_CURRENT_TRACK ("currentTrack").
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when no title view is cached or no real status is
				// shown, so text set by a broadcast is not overwritten.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00"); //$NON-NLS-1$
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, REFRESH_DELAY);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only drags by the user seek, and the service is moved only while it plays this
			// playlist; the time label follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress,
											  boolean fromuser) {
					if (!fromuser || audioService == null) return;
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// When the service is not playing this playlist, every control returns to its idle
			// state and the list is redrawn to clear any playing markers.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00"); //$NON-NLS-1$
			setTotalTimeText("0:00"); //$NON-NLS-1$
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Whether the track resources must be expanded by the playlist manager; set in onCreate, saved
	 * with the instance state, and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Seeds the manager with an empty playlist that carries the path, the current modes and the
	 * owner class, because the manager takes its working playlist from that static slot. The
	 * resource array ids go in the intent together with a request to save after expanding, and the
	 * refresh item shows progress until the EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null,
				getApplicationContext(), Audioplayer_1596049120_222cee85e4_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = PLAYLIST_PATH;
		pe.creationMode = Playlist.CreationMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audioplayer_1596049120_222cee85e4_PlaylistManager.setCurrentPlaylist(pe.build());
		expandIntent.putExtra(EXTRA_FILES_RES_ID,
				R.array.Audioplayer_1596049120_222cee85e4_track_files);
		expandIntent.putExtra(EXTRA_TITLES_RES_ID,
				R.array.Audioplayer_1596049120_222cee85e4_track_titles);
		expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audioplayer_1596049120_222cee85e4_track_descriptions);
		expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audioplayer_1596049120_222cee85e4_track_types);
		expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

		startService(expandIntent);

		// show progress on the refresh action while the playlist expands
		updateRefreshAction();
	}

	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// The adapter is created only once; later calls just give it the new playlist, so
			// scroll position and listeners are kept.
			TrackListAdapter playlistAdapter = new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1596049120_222cee85e4);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();


		// Auto-play needs both the playlist and the service, so it waits for the other of
		// refreshList and onServiceConnected when either is missing.
		if (playlist == null || audioService == null) return;

		// A requested track starts only if the service is stopped, or paused on a different
		// playlist; playback of this playlist is not interrupted. Example: service paused on this
		// same playlist, the request is dropped. autoPlayTrack is cleared either way.
		if (autoPlayTrack >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (playlistRefreshPending) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Only reached after an auto-play or refresh attempt; with neither pending the method
		// returned above.
		playlistRefreshPending = false;
	}

	/**
	 * Share is shown as an always-visible action with its icon, or removed when disabled. The
	 * refresh item is kept only while needRefreshAction is set, and progress requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (optionsShareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Also clears the deferred request so a later menu rebuild does not restart the animation.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			stopProgressAnimation(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Progress is shown by expanding the refresh item's action view and ended by collapsing it.
	 */
	private void startProgressAnimation(MenuItem item) {
		android.support.v4.view.MenuItemCompat.expandActionView(item);
	}

	private void stopProgressAnimation(MenuItem item) {
		android.support.v4.view.MenuItemCompat.collapseActionView(item);
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, not the intent,
	 * so setCurrentPlaylist has to run before the service starts.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null,
				this, Audioplayer_1596049120_222cee85e4_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audioplayer_1596049120_222cee85e4_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * True while the track-info dialog is open; OK and cancel clear it, and onCreate uses it to
	 * pick a playlist load with no age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile so a value written on one thread is seen by the thread running isNewBadHtml.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;


	private void updateIndicators() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	/**
	 * Leaves the time visible so it cannot stay hidden partway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Each entry uses the playlist index as its item id and its action as the group id. Track info
	 * is offered only when the row has an item, and ringtone only with telephony. Share uses group
	 * Menu.FIRST + 3, which is 4, distinct from the request-code groups 1 to 3 and the other
	 * groups.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem ai = playlist.getItem(menuItemIndex);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(MENU_GROUP_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(REQUEST_RINGTONE_PERMISSION, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_NOTIFICATION_PERMISSION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_ALARM_PERMISSION, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Ringtone, notification and alarm first need write-settings access and then storage
	 * permission. Example: alarm on row 2 on API 23+ without write access opens
	 * showWriteSettingsDialog(3, 2), the user returns to onActivityResult, which calls
	 * requestStoragePermission(3, 2), ending in setAsSound(2, SET_AS_MEDIA_ALARM).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem ai;
		// The item id is the playlist index set in onCreateTrackContextMenu. It is named type here and
		// passed on as such to the permission helpers.
		int type = item.getItemId();
		if (type == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case REQUEST_RINGTONE_PERMISSION:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE_PERMISSION, type);
					} else {
						showWriteSettingsDialog(REQUEST_RINGTONE_PERMISSION, type);
					}
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, type);
					} else {
						showWriteSettingsDialog(REQUEST_NOTIFICATION_PERMISSION, type);
					}
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM_PERMISSION, type);
					} else {
						showWriteSettingsDialog(REQUEST_ALARM_PERMISSION, type);
					}
				}
				break;
			case Menu.FIRST + 3:
				if (shareEnabled) {
					if (playlist != null) {
						ai = playlist.getItem(type);
						if (ai != null) {
							maybeShareStatus(ai);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Cached playback is only for remote files that are not live streams. A play intent
			// for AudioService carries the row, the playlist id, the manager's action prefix and
			// the title, plus a pending intent that reloads the playlist file. It is wrapped in a
			// pending intent and passed with the download request.
			case MENU_GROUP_PLAY_CACHED: {
				if (playlist != null) {
					ai = playlist.getItem(type);
					if (ai != null && ai.isRemoteFile() && !ai.type.isLiveStream()) {
						// Each pending intent takes its own request code from RequestCodeSource,
						// so the reload and play intents stay separate PendingIntents rather than
						// one replacing the other.
						int requestCode = RequestCodeSource.next();
						Playlist pl = playlist;
						String title = ai.title;

						Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null,
								this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, type);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

						if (pl != null) {
							playIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						}
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
								Audioplayer_1596049120_222cee85e4_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(EXTRA_TITLE, title);
						}

						Intent loadIntent = Audioplayer_1596049120_222cee85e4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pi != null) {
							// A bound cache service is called directly; otherwise the service is
							// started with the same request as intent extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(ai.uri, false, true, pi);
							} else {
								Intent extraIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								extraIntent.putExtra(EXTRA_FROM_URI, ai.uri);
								extraIntent.putExtra(EXTRA_AUTOPLAY, true);
								extraIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
								startService(extraIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without auto-play, again only for remote, non-live files.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					ai = playlist.getItem(type);
					if (ai != null && ai.isRemoteFile() && !ai.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(ai.uri);
						} else {
							Intent extraIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							extraIntent.putExtra(EXTRA_FROM_URI, ai.uri);
							extraIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(extraIntent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					ai = playlist.getItem(type);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_TRACK: {
				playTrack(type);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing.
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(type)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(type)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// For the playing row the player is rewound to 0 and so is its saved cache position;
			// for any other row only the cache position is reset, which needs the cache service.
			// The list redraws only if something changed.
			case MENU_GROUP_RESET: {
				if (audioService != null && playlist != null) {
					boolean updateNeeded = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(type)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(type), 0);
						}
						updateNeeded = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(type), 0);
						updateNeeded = true;
					}

					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_CACHE: {
				if (playlist != null) {
					ai = playlist.getItem(type);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(ai.uri);
						} else {
							Intent extraIntent = new Intent(ACTION_CACHE_DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							extraIntent.putExtra(EXTRA_FROM_URI, ai.uri);
							startService(extraIntent);
						}
					}
				}
				break;
			}
			// showDialog leads to onPrepareDialog, which starts the metadata fetch for
			// pendingTrackItem.
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					ai = playlist.getItem(type);
					if (ai != null) {
						pendingTrackItem = ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sends the item's listening text as plain text through ACTION_SEND, falling back to the app
	 * name when the text is empty.
	 */
	private void maybeShareStatus(AudioItem ai) {
		String title = getNowPlayingText(ai);
		if (title.length() == 0) {
			title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain"); //$NON-NLS-1$
		intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
		startActivity(intent);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, the list is set
	 * up before any refreshList call, saved state is read before choosing how to get the playlist,
	 * and theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1596049120_222cee85e4_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady later looks up.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved. The value is later passed to AppInfo.getAppName for the share
		// fallback text.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeId(this);
		}

		// Also true when a metadata fetch was pending at save time; a true value loads the
		// playlist with no age limit instead of one day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
			showingTrackInfo |= pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		// Only a fresh launch reads the auto-play extra, so recreation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		playlistRefreshPending = false;
		// When the manager is idle, an expandable playlist is requested from it, while a fixed one
		// is built from the resource arrays right here and shown at once. When the manager is
		// busy, only the flags are restored and progress is shown during expansion; the result
		// arrives later as a broadcast.
		if (!Audioplayer_1596049120_222cee85e4_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1596049120_222cee85e4_track_types,
					R.array.Audioplayer_1596049120_222cee85e4_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = showingTrackInfo
						? PLAYLIST_NO_AGING
						: PLAYLIST_ONE_DAY;
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander loaded = pe.fromResources(this,
						R.array.Audioplayer_1596049120_222cee85e4_track_files,
						R.array.Audioplayer_1596049120_222cee85e4_track_titles,
						R.array.Audioplayer_1596049120_222cee85e4_track_descriptions,
						R.array.Audioplayer_1596049120_222cee85e4_track_types);
				loaded.creationMode = Playlist.CreationMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1596049120_222cee85e4_track_types,
						R.array.Audioplayer_1596049120_222cee85e4_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1596049120_222cee85e4_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * The track-info view is kept in trackInfoView for onPrepareDialog and for saving its scroll
	 * position. Cancelling the progress dialog cancels the running fetch and removes the dialog,
	 * so the next showDialog builds a new one; with no task running, cancel only dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this) //
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Back from the write-settings screen: if access is now granted the stored request continues
	 * with the storage check, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode,
								 final int resultCode,
								 final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingType != -1) {
						requestStoragePermission(pendingRequestCode, pendingType);
					}
				} else {
					pendingRequestCode = -1;
					pendingType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track-info case shows the artist, album, year, stream and description sections only when
	 * their text is non-empty, switching heading, underline and text together. The getting-info
	 * case starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Without the flag or the view there is nothing to fill, so the dialog keeps its
				// old content.
				if (!showingTrackInfo || trackInfoView == null) return;

				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View infoUnderline = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) infoHeading.setVisibility(View.GONE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoUnderline = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) infoHeading.setVisibility(View.GONE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoUnderline = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) infoHeading.setVisibility(View.GONE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) infoHeading.setVisibility(View.GONE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoUnderline = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) infoHeading.setVisibility(View.GONE);
					if (infoUnderline != null) infoUnderline.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem ai = pendingTrackItem;
				if (ai != null) {
					// Live streams use the remote metadata task unless their uri equals
					// lastBadHtml, in which case the dialog opens with empty metadata.
					if (ai.type.isLiveStream()) {
						String uriSegment = ai.uri;

						if (isNewBadHtml(uriSegment)) {
							pendingTrackItem = ai;
							MetadataTaskBase.Listener listener = new MetadataTaskBase.Listener() {
								@Override
								public void onMetadataLoaded(StreamMetadata metadata) {
									showTrackInfo(ai, metadata);
								}
							};
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{uriSegment});
						} else {
							showTrackInfo(ai, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = ai;
						MetadataTaskBase.Listener listener = new MetadataTaskBase.Listener() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(ai, metadata);
							}
						};
						// Assets are opened as file descriptors under the playlist's asset folder:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3". Other items use the
						// stream metadata task on their uri.
						if (ai.isAsset()) {
							AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
							trackInfoTask = metadataTask;
							try {
								String uriSegment = ai.uri;
								String assetFolder = playlist != null ? playlist.assetFolder : null;
								if (assetFolder != null &&
										!"".equals(assetFolder)) {
									uriSegment = assetFolder + "/" + uriSegment;
								}
								AssetFileDescriptor fd = getAssets().openFd(uriSegment);
								metadataTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException ioe) {
								// If the asset cannot be opened, the dialog still appears with the
								// plain item text; the work is posted because this runs while the
								// progress dialog is being prepared.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											setTrackInfoText(ai, null);
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{ai.uri});
						}
					}
				} else {
					// With no pending item, for example after a cancelled fetch, the progress
					// dialog is just removed, posted for the same reason as above.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the task and the pending item at once, so a state save during the wait does not start
	 * a new fetch on restore. The dialog work is posted through the handler, and the scroll is
	 * reset to 0 for new content.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoText(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes; any shuffle mode
	 * other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle state
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeMenuItem = shuffleModeMenu.findItem(mode ==
						Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}

		// Repeat state
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The scroll position is saved before expanding so the list can return to it when the
			// new playlist is shown.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					if (layoutManager != null) {
						layoutManager.scrollToPosition(playlist.getCurrentIndex());
					}
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Text comes from the service when it has a track, skipping its no_track placeholder
			// and adding the uri for web links; otherwise from this playlist's current item, and
			// finally from the app name.
			case R.id.share:
				String title = ""; //$NON-NLS-1$
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null
							&& nowPlayingText.length() > 0
							&& !nowPlayingText.equals(
							getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (ai.isWebLink()) {
							if (title.length() > 0) title += ' ';
							title += ai.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = getNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			// Repeat items count as handled only when a playlist exists; otherwise they reach
			// super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the content ad into the same layout once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	/**
	 * The pending item is saved so onCreate treats the dialog as showing and onPrepareDialog
	 * starts the fetch again. The scroll position is read from the live dialog only while it is
	 * showing; otherwise the last stored value stays in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackItem);
		}
		state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(KEY_PROGRESS_ACTION_READY, startProgressWhenReady);
		state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list position on every pause so a later start scrolls back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}


	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED replace the screen's playlist
	 * with the manager's, apply the stored modes, merge it into the service and redraw; NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service with
				// the old playlist: the new one is handed over only if the service had none or was
				// playing the same playlist.
				boolean shouldPlayTrack = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// The stored modes override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audioplayer_1596049120_222cee85e4_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylistState();

					if (shouldPlayTrack) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateControls();
					if (Audioplayer_1596049120_222cee85e4.this.audioService != null
							&& isPlayingPlaylist()
							&& Audioplayer_1596049120_222cee85e4.this.audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same as the LOADED branch, but nothing is saved here because the expand request
				// already asked the manager to save, and the refresh progress ends in every case.
				boolean shouldPlayTrack = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audioplayer_1596049120_222cee85e4_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateIndicators();

					if (shouldPlayTrack) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				// The status name goes through valueOf, which throws for text that is not a
				// PlaylistStatus; only ERROR_EXPANDING changes anything, by stopping the refresh
				// progress.
				String plStatus = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (plStatus != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(plStatus);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, ignoring every one while the service is
	 * playing a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Preparing shows the pause button and the new title with time reset; Stopped
				// resets time and blanks the title unless it already reads no track; Playing runs
				// the full updateControls, which restarts the progress loop; Paused shows play and
				// blinks the time.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// An empty title becomes the no_track text; a non-empty one is blanked while the
				// service is stopped and a real status is shown, keeping the stopped display
				// empty.
				String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (title != null && title.length() != 0) {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTitleText(title);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				String title = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (title != null) {
					setTitleText(title);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * On a grant the stored row index in pendingType is used with the sound type for this request
	 * code; a denial does nothing. The pending fields are cleared in every case, including codes
	 * handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, SET_AS_MEDIA_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, SET_AS_MEDIA_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingType, SET_AS_MEDIA_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingType = -1;
	}

	/**
	 * Converts a SET_AS_MEDIA value into its readable name for the error toasts in setAsSound.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		switch (type) {
			case SET_AS_MEDIA_RINGTONE:
				resId = R.string.ringtone;
				break;
			case SET_AS_MEDIA_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case SET_AS_MEDIA_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1596049120_222cee85e4_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED status triggers a new expansion,
	 * SAVED a load with a one-day age limit, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audioplayer_1596049120_222cee85e4_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_ONE_DAY);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * colorFrom -1 leaves the controls background alone; colorTo is passed on as is, so -1 falls
	 * back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorFrom, int colorTo) {
		if (colorFrom != -1) {
			toolbarColor = colorFrom;

			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorTo);
	}

	private int toolbarColor;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds with the START action unless a bind is done or pending, and registers the three
	 * receivers once each with the local broadcast manager, which delivers only broadcasts sent
	 * inside this app. updateControls runs before the connection completes and shows the idle
	 * state until onServiceConnected refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to Playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(ACTION_AUDIO_START, null,
					this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					BROADCAST_STATE_CHANGED);
			statusIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			statusIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
			statusIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			statusIntentFilter.addAction(BROADCAST_ERROR);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					ACTION_RINGTONE_SET);
			statusIntentFilter.addAction(ACTION_RINGTONE_ERROR);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					ACTION_PLAYLIST_LOADED);
			statusIntentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			statusIntentFilter.addAction(ACTION_PLAYLIST_SAVED);
			statusIntentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			statusIntentFilter.addAction(ACTION_PLAYLIST_ERROR);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
			}
		}
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only if it is expandable and the manager is not already saving or
		// expanding, which would overlap that write.
		if (playlistExpandable && !Audioplayer_1596049120_222cee85e4_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a request was made too, and clearing both flags, lets the next
		// onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views and the refresh progress makes the next start look up fresh
		// views and begin without a spinner.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any metadata fetch and stops the blinker so neither touches views after the activity
	 * is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	// Brings the cache state of every playlist item in line with the player
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are read; its fields are read from the
		 * background thread during doInBackground.
		 */
		Audioplayer_1596049120_222cee85e4 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist row the cache service tracks. A cached flag is cleared when caching
		 * is off or the file is gone; a DOWNLOADED row becomes cached if its file exists,
		 * otherwise it is reset to NONE. With the audio service present, queued rows are
		 * downloaded when auto-download is on, stale PLAYING or STREAMING rows become STOPPED, and
		 * the current row gets STREAMING, PLAYING or PAUSED. The result says whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updateRequired = false;

			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean streamingCacheEnabled = CachePrefs.isCacheEnabled();
				boolean preloadCacheEnabled = CachePrefs.isAutoDownloadEnabled();
				String uriSegment;

				if (this.activity.audioService != null) {
					boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with an empty
					// placeholder item rather than the service's current item.
					AudioItem currentAudioItem = playingPlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = this.activity.playlist.size();

					for (int j = 0; j < playlistSize; j++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = this.activity.playlist.getItem(j);
						if (ai != null) {
							uriSegment = ai.uri;
							boolean isCurrentItem = ai.isSameAs(currentAudioItem);
							if (this.activity.audioCacheService.isTracked(uriSegment)) {
								CacheItem ci = this.activity.audioCacheService.getItem(uriSegment);
								if (ci.cached) {
									if (!(streamingCacheEnabled && this.activity.isCacheFileReady(ci.fileName))) {
										this.activity.audioCacheService.setItemFlag(uriSegment, false);
										updateRequired = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamingCacheEnabled && this.activity.isCacheFileReady(ci.fileName)) {
										this.activity.audioCacheService.setItemFlag(uriSegment, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uriSegment,
												CacheItem.CacheState.NONE);
									}
									updateRequired = true;
								}
								CacheItem.CacheState newState = ci.state;
								// Live streams are never queued for download, even with
								// auto-download on.
								if (preloadCacheEnabled &&
										newState == CacheItem.CacheState.QUEUED) {
									// streams are never downloaded
									if (ai.isRemoteFile() && !ai.type.isLiveStream()) this.activity.audioCacheService.downloadItem(ai.uri);
								} else if (newState == CacheItem.CacheState.PLAYING ||
										newState == CacheItem.CacheState.STREAMING) {
									// Only the current item of the playlist being played may keep
									// a playing or streaming state; any other row in that state is
									// set to STOPPED.
									if (!(playingPlaylist && isCurrentItem)) {
										this.activity.audioCacheService.setItemStatus(uriSegment,
												CacheItem.CacheState.STOPPED);
										updateRequired = true;
									}
								}
							}
							if (playingPlaylist) {
								if (isCurrentItem) {
									CacheItem.CacheState newState = null;
									if (this.activity.audioService.isPlaying()) {
										if (this.activity.audioService.isStreaming()) {
											newState = CacheItem.CacheState.STREAMING;
										} else {
											newState = CacheItem.CacheState.PLAYING;
										}
									} else if (this.activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										// A current item that is neither playing nor paused keeps
										// its state, and no change is counted for it.
										continue;
									}
									this.activity.audioCacheService.setItemStatus(uriSegment, newState);
									updateRequired = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached flags and downloaded files are
					// reconciled; no playback states are touched.
					int playlistSize = this.activity.playlist.size();

					for (int j = 0; j < playlistSize; j++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = this.activity.playlist.getItem(j);
						if (ai != null) {
							uriSegment = ai.uri;
							if (this.activity.audioCacheService.isTracked(uriSegment)) {
								CacheItem ci = this.activity.audioCacheService.getItem(uriSegment);
								if (ci.cached) {
									if (!(streamingCacheEnabled && this.activity.isCacheFileReady(ci.fileName))) {
										this.activity.audioCacheService.setItemFlag(uriSegment, false);
										updateRequired = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamingCacheEnabled && this.activity.isCacheFileReady(ci.fileName)) {
										this.activity.audioCacheService.setItemFlag(uriSegment, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uriSegment,
												CacheItem.CacheState.NONE);
									}
									updateRequired = true;
								}
							}
						}
					}
				}
			}
			return updateRequired;
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled; the
		 * result is always the Boolean from doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;

			if (!isCancelled() && updateNeeded) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
