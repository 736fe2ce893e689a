package com.ixlerel.dev28802.app853565;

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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for TrackListAdapter, so taps on rows arrive in onItemClick and
 * long-presses in onCreateTrackContextMenu, both of which work on the playlist field by position.
 */
public class Audioplayer_1596053635_88bb8fad1f extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Set only when the service connects and cleared in onDestroy; binding is asynchronous, so
     * every use in this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; updatePlaybackUi and
     * playTrack use it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * this and serviceBound are both false, and onStop unbinds when either is true, so at most one
     * bind is outstanding per start/stop cycle.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName source, IBinder service) {
            // The binder carries the service through serviceRef; the result of get() may be null,
            // which is why the code below checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconciliation so seek bar, title and
            // buttons show the service's current track even when the activity's list is not the
            // one playing.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service playing this activity's list makes the current-time label
                // blink, matching what the receiver does for a Paused broadcast.
                if (isNowPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's list, with
                // the error count reset and auto-resume turned off so the service does not restart
                // playback on its own.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }
                // A track index passed in the launch intent wins over startPlayback; both are
                // cleared afterwards so a later rebind, for example after onStop and onStart, does
                // not start playback again. Example: AutoPlayTrack=2 plays index 2 and resets
                // autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            // The icons use the effective modes, which prefer the saved preferences over the
            // playlist or service values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName source) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private CacheMonitor cacheMonitor;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName source, IBinder service) {
            // Same binder shape as the audio service: the cache service is reached through
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is set before the older per-activity file name is handed
            // to startMergeAndDelete, so that call runs with the new file already selected.
            audioCacheService.switchCacheFile("audio_cache.dat");
            final String LEGACY_CACHE_FILE = "Audioplayer_1596053635_88bb8fad1f_cache.dat";
            audioCacheService.startMergeAndDelete(LEGACY_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName source) {
            // Both cache fields are reset when the cache service goes away; the service reference
            // itself is left as is.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the audio service's local broadcasts while registered between onStart and onStop.
     * Every action is ignored unless the activity's playlist is the one the service is playing, so
     * a different list's events cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (isNowPlayingPlaylist() == false) return;
            if ("com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = receivedIntent.getStringExtra("com.ixlerel.dev28802.app853565.extra.STATE");
                receivedIntent.getIntExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; an unknown name makes
                // valueOf throw IllegalArgumentException and a missing extra makes it throw
                // NullPointerException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        // Playing refreshes the whole playback UI first, which also sets the seek
                        // bar maximum and starts the one-second progress polling, then shows the
                        // pause button and stops any blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused only swaps the buttons and starts the blinker; the seek position
                        // is left where playback stopped.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked on Stopped unless it already shows the no-track
                        // text, so that message stays visible. Example: statusText "Song A"
                        // becomes "", while the no_track string is left untouched.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the new track's text at once and resets position to 0:00;
                    // updatePlayPauseButtons(true) shows the pause button only because this branch
                    // runs for the now-playing list.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the row marked as current or playing
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent and is both the seek bar
                    // progress and the source of the current-time label.
                    int position = receivedIntent.getIntExtra("com.ixlerel.dev28802.app853565.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = receivedIntent.getStringExtra("com.ixlerel.dev28802.app853565.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked when the
                // service is stopped and the title currently shows something other than the
                // no-track string, keeping a stopped screen from showing a stale title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev28802.app853565.broadcast.ERROR".equals(action)) {
                // A null error message is ignored; otherwise it replaces the track title until the
                // next text or state broadcast.
                String errorMessage = receivedIntent.getStringExtra("com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev28802.app853565.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager service's results. LOADED and EXPANDED install the shared
     * playlist, NOT_LOADED triggers an expansion from resources, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, by comparing the service's list
                // with the activity's old list: false when there is no service or the service
                // plays a different list, true when the service has no list at all.
                boolean syncWithService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncWithService = false;
                }
                // Modes are read before the swap so the loaded list takes the user's current
                // settings, not those saved with it.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The manager hands the list over through a static shared slot rather than the
                // intent, so it must be read here before another load, save or expand replaces it.
                Playlist loadedPlaylist = Audioplayer_1596053635_88bb8fad1f_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Only the LOADED path writes the list back; the EXPANDED path does not,
                    // because startPlaylistExpand already asks the manager to save after
                    // expanding.
                    savePlaylistState();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // Restarts the blinker when the reloaded list turns out to be the paused
                        // now-playing list, as onServiceConnected does.
                        if (isNowPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // generate a new playlist
                startPlaylistExpand();
            } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-swap test as the LOADED branch, done against the list that was showing
                // before the expansion finished.
                boolean syncWithService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncWithService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1596053635_88bb8fad1f_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops whether or not a playlist was delivered, so a null result
                // does not leave the refresh action spinning.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.ixlerel.dev28802.app853565.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Installs a new playlist in the service while trying to keep the service's current track.
     * Both callers assign the playlist field before calling, so playlist and newPlaylist are the
     * same object. If the service list differs in content and is not the same playlist, the method
     * returns without installing anything.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service list matches the activity's list in content, the index search
                // is skipped and only the player state is copied below.
                if (!svcPlaylist.contentEquals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // preserve the current playing track if possible
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the item actually
                    // playing; otherwise the playing item is searched for in the new list, first
                    // as an item and then by uri. Example: service index 3 holds X but Y is
                    // playing and Y sits at 5 in the new list, so index 5 is chosen.
                    if ((currentTrack == -1) || !AudioItem.same(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrack = newPlaylist.indexOf(nowPlayingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
                }
                // Copying the state lets saveListPosition record what the service was doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // errorCount is reset whenever a list is installed in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for each track with the files on
     * disk and the current playback state, then redraws the list if anything changed. The activity
     * field must be assigned before execute, since doInBackground dereferences it without a check;
     * onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1596053635_88bb8fad1f activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both cache preferences are read once per run rather than per track.
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownloadAfterStreaming = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isNowPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the activity's list is not playing, an empty item is used so that no
                    // track in the loop counts as now playing.
                    AudioItem nowPlayingItem = isNowPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTrackCount = activity.playlist.size();
                    for (int j = 0; j < totalTrackCount; ++j) {
                        // Cancellation is checked before each track, so onStop stops a long list
                        // partway through.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            // Cache entries are keyed by the track's uri.
                            String infoKey = audioItem.uri;
                            final boolean nowPlaying = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isTracked(infoKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(infoKey);
                                if (cacheItem.cached) {
                                    // if the cache setting is disabled or the cache file no
                                    // longer exists, clear the cached flag
                                    boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists == false) {
                                        activity.audioCacheService.setItemFlag(infoKey, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(infoKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded only for
                                // remote files that are not live streams.
                                if (autoDownloadAfterStreaming && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemoteFile()) {
                                        if (audioItem.type.isLiveStream() == false) {
                                            activity.audioCacheService.downloadItem(audioItem.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // The test equals !isNowPlayingPlaylist || !nowPlaying: a
                                    // PLAYING or STREAMING entry that is not the service's current
                                    // item in the now-playing list is marked STOPPED.
                                    if (!isNowPlayingPlaylist || (isNowPlayingPlaylist && !nowPlaying)) {
                                        // if the item is not the currently playing item or
                                        // the playlist is no longer the currently playing
                                        // playlist, mark it as STOPPED
                                        activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // set a valid state for the currently executing item
                            if (!isNowPlayingPlaylist || (isNowPlayingPlaylist && !nowPlaying)) {
                            } else if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int totalTrackCount = activity.playlist.size();
                    for (int j = 0; j < totalTrackCount; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String infoKey = audioItem.uri;
                            if (activity.audioCacheService.isTracked(infoKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(infoKey);
                                if (cacheItem.cached) {
                                    // if the cache setting is disabled or the cache file no
                                    // longer exists, clear the cached flag
                                    boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists == false) {
                                        activity.audioCacheService.setItemFlag(infoKey, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(infoKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(infoKey, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task or an unchanged cache skips
            // the redraw.
            final boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo.
     */
    int themeId = -1;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private int controlsBackgroundColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing, and is compared
     * with the no-track string to decide whether a stopped or new track may overwrite the title;
     * it survives rotation through the saved state.
     */
    private String statusText;
    /**
     * The trackInfo fields hold the contents of the track info dialog so onPrepareDialog can fill
     * it and onSaveInstanceState can restore it after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The item whose metadata the progress dialog is fetching; saved under GettingTrackInfo, and
     * when present after recreation it makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTaskBase metadataTask;
    volatile String lastBadHtml;
    volatile String trackLookupMessage;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save); false when
     * onCreate builds it directly and nothing is saved on stop.
     */
    private boolean playlistIsExpandable;
    private boolean startPlayback;
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be a different object from the service's list, and
     * isNowPlayingPlaylist compares the two with isSamePlaylist.
     */
    private Playlist playlist;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistIsExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Null when the refresh item was removed or the menu is not built yet; startRefreshAnimation
     * then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The pending sound request code (1 ringtone, 2 notification, 3 alarm) and track position,
     * kept across permission dialogs and the system settings screen; -1 means no request.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * One Toast is reused so quick toggles of shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, played once the service and list
     * are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time label; resetBlink stops the blinker and forces the label
     * visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * is known, installs the list in the service and sends a play intent with the index. With no
     * service only the cursor moves; without a binding the same intent is used to bind, and the UI
     * refresh is left to onServiceConnected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem selectionItem = adapter != null ? adapter.getItem(position) : null;
        if (selectionItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playPosIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playPosIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", position);
                startService(playPosIntent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    this.bindService(playPosIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updatePlaybackUi();
            }
        }
    }

    /**
     * The static shared slot is filled before the service starts, because the manager reads the
     * list from there, not from the intent.
     */
    private void savePlaylistState() {
        final Intent mgrIntent = new Intent("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.action.SAVE", null, this, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053635_88bb8fad1f_playlist.json");
        Audioplayer_1596053635_88bb8fad1f_PlaylistManager.setSharedPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * The max age, in milliseconds, goes to the manager with the same JSON file name used for
     * saving and expanding; onCreate passes 0 or 86,400,000 (1000*60*60*24, one day) and onRestart
     * one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        final Intent mgrIntent = new Intent("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.action.LOAD", null, this, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053635_88bb8fad1f_playlist.json");
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(mgrIntent);
    }

    private void startPlaylistExpand() {

        // A placeholder list carrying path, modes and owner is put in the shared slot, and the
        // manager gets the resource ids of the four track arrays to fill it; the answer comes back
        // as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
        final Intent mgrIntent = new Intent("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1596053635_88bb8fad1f/playlist_1";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1596053635_88bb8fad1f_PlaylistManager.setSharedPlaylist(expander.build());
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1596053635_88bb8fad1f_track_files);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1596053635_88bb8fad1f_track_titles);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1596053635_88bb8fad1f_track_descriptions);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1596053635_88bb8fad1f_track_types);
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053635_88bb8fad1f_playlist.json");
        mgrIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);

        // Started after the request so the spinner shows until one of those broadcasts calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, and afterwards
     * only swaps its playlist, then restores the saved scroll position and handles pending
     * auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, Audioplayer_1596053635_88bb8fad1f.this, Audioplayer_1596053635_88bb8fad1f.this, playlist, R.layout.audio_list_row_audioplayer_1596053635_88bb8fad1f));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Without a service nothing is consumed here, so autoPlayTrack survives until
        // onServiceConnected handles it.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isNowPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list, so
                // a track already playing is never interrupted. Example: autoPlayTrack 2 with the
                // service paused on this same list plays nothing, yet autoPlayTrack is still
                // reset.
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean isNowPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns before the reset below when there is nothing to start.
                return;
            }
            startPlayback = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file for shuffle and repeat, separate from the getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.ixlerel.dev28802.app853565.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isNowPlayingPlaylist() {
        // False when there is no service or no playlist; otherwise the two lists are compared with
        // isSamePlaylist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw. The method returns null only when getPrefs does.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with shuffle, an absent key gives OFF and an unknown stored name throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The fallback order is saved preference, then playlist, then service, then SEQUENTIAL; since
     * the saved value is null only when getPrefs returns null, the preference nearly always
     * decides.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Same fallback order as for shuffle, ending in OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    private void setCurrentTime(String text) {
        // Looked up lazily and cached; the field also backs the blinker and resetBlink.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text is remembered even when the
        // view is not present yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label, and
     * stops rescheduling itself once the service is not playing or the seek bar or service is
     * gone. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (!audioService.isPlaying()) {
                        return;
                    }
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SHUFFLE keeps the current drawable and tints it with the primary color; any other
            // mode restores the plain shuffle drawable tinted with the accent color.
            switch (shuffle) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it for SHUFFLE, then to the service's
     * list. The service list is reshuffled only if its order differs from the activity's, so when
     * both are the same instance the shuffle above is not repeated. The mode is committed to
     * preferences synchronously, and the toast shows only for a non-empty status, so menu calls
     * passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF gets the accent tint; ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the
            // plain one, both tinted with the primary color.
            switch (repeat) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes straight to the service through setRepeatMode, then to the
     * activity's list, the icon and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button argument; the
        // cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private static String getEventName() {
        // Builds the fixed name audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
        // counts as no phone.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a phone present. Each failure shows a toast and stops;
     * otherwise SetRingtoneService gets the item, the playlist's asset folder and the sound type,
     * and reports back by broadcast.
     */
    private void setItemAsSound(final int position, final int ringtoneType) {

        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                ringtoneIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sound types are 1, 2 and 4, while request codes and menu groups use 1, 2 and 3;
     * requestSetSound and onRequestPermissionsResult map code 3 to RINGTONE_TYPE_ALARM (4).
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private String getSoundTypeName(int soundType) {
        int typeResId = 0;
        switch (soundType) {
            case Audioplayer_1596053635_88bb8fad1f.RINGTONE_TYPE_RINGTONE: typeResId = R.string.ringtone; break;
            case Audioplayer_1596053635_88bb8fad1f.RINGTONE_TYPE_NOTIFICATION: typeResId = R.string.notification_sound; break;
            case Audioplayer_1596053635_88bb8fad1f.RINGTONE_TYPE_ALARM: typeResId = R.string.alarm_sound; break;
            // Any value besides the three sound types throws, so callers must pass one of the
            // constants.
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(typeResId);
    }

    private boolean canWriteSettings() {
        // Before Android M no write-settings permission is needed, so the check always passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request, then checks storage permission. Without it, a rationale dialog
     * or a direct system request follows and the work resumes in onRequestPermissionsResult using
     * the stored position. With it, the code maps to a sound type at once (1 ringtone, 2
     * notification, 3 alarm) and the pending values are cleared.
     */
    private void requestSetSound(final int code, final int position) {

        pendingRequestCode = code;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audioplayer_1596053635_88bb8fad1f.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            return;
        }

        switch (code) {

        case 1:
            setItemAsSound(position, RINGTONE_TYPE_RINGTONE);
            break;
        case 2:
            setItemAsSound(position, RINGTONE_TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsSound(position, RINGTONE_TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Called by the metadata listeners when a fetch finishes; the task and pending item are
     * cleared at once so a save does not store a finished fetch, and the dialog work is posted to
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        metadataTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {

                // The progress dialog is removed before dialog 2 is shown.
                removeDialog(3);
                if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                    final String lineSeparator = System.getProperty("line.separator");
                    // A stream song title is appended to the track title after two line
                    // separators. Status text reads online when metadata.status is non-zero,
                    // followed by listener counts and bitrate, one per line.
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                    final String onlineStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    final String connectedListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    final String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    final String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    final String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                    trackInfoShoutcast = onlineStatus + lineSeparator + connectedListenersText + lineSeparator + peakListenersText + lineSeparator + maxListenersText + lineSeparator + bitrateText;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared so onPrepareDialog hides those rows; the
                // scroll position starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentHtml(item.uri);
            }
        });
    }

    /**
     * With the refresh item available its action view is expanded now; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the animation once the menu
     * exists.
     */
    private void startRefreshAnimation() {
        boolean canStartAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            canStartAnimation = false;
        }
        startProgressWhenReady = canStartAnimation;
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu build from restarting the animation.
        startProgressWhenReady = false;
    }

    /**
     * Builds the share text for an item. Title first, then any of artist, album and year in
     * parentheses joined by ", ", then the uri for web links. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". Without a title the uri alone is used, and a
     * null item gives an empty argument; the result always goes through the listening_to string.
     */
    private String getListeningToText(final AudioItem item) {

        String listeningToText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                final String spacer = ", ";
                if (hasArtist || hasAlbum || hasYear) {
                    title = title.concat(" (");
                    if (hasArtist) {
                        title = title.concat(artist);
                        if (hasAlbum) {
                            title = title.concat(spacer).concat(album);
                        }
                        if (hasYear) {
                            title = title.concat(spacer).concat(year);
                        }
                    } else if (hasAlbum) {
                        title = title.concat(album);
                        if (hasYear) {
                            title = title.concat(spacer).concat(year);
                        }
                    } else if (hasYear) {
                        title = title.concat(year);
                    }
                    title = title.concat(")");
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title.concat(" ");
                    }
                    title = title + item.uri;
                }
                listeningToText = title;
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningToText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    private void updatePlaybackUi() {

        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another list the controls are reset: seek bar
            // disabled at 0, both times 0:00, the no-track title and no blinking.
            if ((audioService == null) || !isNowPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The maximum is the service duration; the title is replaced only when none is
                // cached yet or it shows the no-track string, so an error or stopped text set by a
                // broadcast is kept.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00; polling starts one second
                    // later only while the service is playing.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDur = audioService.getDuration();
                    String durText = totalDur != -1 ? TimeFormatter.format(totalDur) : "0:00";
                    setTotalTime(durText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only drags by the user seek, and only on
                // the now-playing list; otherwise just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isNowPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise stops blinking and
     * leaves the label visible.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when playing and the service is on this activity's list; the
        // two buttons are always set to opposite visibility.
        boolean shouldShowPause = false;
        if (isPlaying) {
            shouldShowPause = isNowPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the primary color from the toolbar theme's primary text color; if
     * that theme attribute is missing primaryColor keeps its previous value. The accent defaults
     * to the primary color and is replaced by the toolbar theme's secondary color when the theme
     * exists.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            final int TOOLBAR_THEME_ATTR = R.attr.toolbar_theme;
            final int themeTypeId = DisplayUtils.getAttributeResourceId(this, TOOLBAR_THEME_ATTR);
            if (themeTypeId != 0) {
                primaryColor = DisplayUtils.getPrimaryTextColor(DisplayUtils.getThemedContext(this, themeTypeId));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        final int TOOLBAR_THEME_ATTR = R.attr.toolbar_theme;
        final int themeTypeId = DisplayUtils.getAttributeResourceId(this, TOOLBAR_THEME_ATTR);
        if (themeTypeId != 0) {
            accentColor = DisplayUtils.getSecondaryColor(DisplayUtils.getThemedContext(this, themeTypeId), primaryColor);
        }

        // Transport buttons and time and title texts take the primary color; the shuffle and
        // repeat indicators take the accent.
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
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached depends on the app's theme check for the material
        // theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1596053635_88bb8fad1f_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order: inflate the controls stub, wire button listeners, set up the list, restore saved
     * state, read the auto-play extra, then obtain the playlist one of three ways, and finally set
     * the volume stream, ad, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1596053635_88bb8fad1f_activity_title);
        int controlsStubId = R.id.music_controls;

        ViewStub toolbarControlsStub = (ViewStub) findViewById(controlsStubId);
        if (toolbarControlsStub != null) {
            toolbarControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id; an inflation returning null
            // hides the stub instead.
            toolbarControlsStub.setInflatedId(View.NO_ID);
            if (toolbarControlsStub.inflate() == null) {
                toolbarControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audioplayer_1596053635_88bb8fad1f.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is resolved only once, while it still holds -1.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean skipContentLoading = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time sets skipContentLoading, which makes the playlist
            // request below use a max age of 0.
            if (pendingItem != null) skipContentLoading = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayback = false;

        // While the manager is still busy, no new request is sent; PlaylistManagerReceiver
        // installs the list when the broadcast arrives. The expandable flag is computed only on a
        // fresh start, since a restored bundle already holds it.
        if (Audioplayer_1596053635_88bb8fad1f_PlaylistManager.isLoadingOrExpanding(this)) {

            // A playlist is still being loaded; the broadcast receiver reports the outcome.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1596053635_88bb8fad1f_track_types, R.array.Audioplayer_1596053635_88bb8fad1f_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audioplayer_1596053635_88bb8fad1f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1596053635_88bb8fad1f_track_types, R.array.Audioplayer_1596053635_88bb8fad1f_track_files);
            if (playlistIsExpandable) {
                // Example: with no dialog showing and nothing pending, maxAge is 1000*60*60*24 =
                // 86,400,000 ms; otherwise it is 0.
                final long maxAge = showingTrackInfo || skipContentLoading ? 0 : 1000 * 60 * 60 * 24;
                needRefreshAction = true;
                startPlaylistLoad(maxAge);

            } else {

                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, bypassing the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1596053635_88bb8fad1f/playlist_1";
                expander = expander.fromResources(this, R.array.Audioplayer_1596053635_88bb8fad1f_track_files, R.array.Audioplayer_1596053635_88bb8fad1f_track_titles, R.array.Audioplayer_1596053635_88bb8fad1f_track_descriptions, R.array.Audioplayer_1596053635_88bb8fad1f_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while metadata loads; both are managed
     * dialogs opened with showDialog and dropped with removeDialog, so onPrepareDialog fills them
     * on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the info dialog is not
                                // reopened after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it afresh and runs onPrepareDialog again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text only when the text is non-empty, and hides all three otherwise; a
            // missing title falls back to the no-title string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has laid out its text.
                                scrollView.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            // Starts the metadata fetch that ends in showTrackInfo. Each path that returns early
            // has already stored a running task or shown the result; with no pending item the
            // progress dialog is removed again.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // A live stream whose URL equals lastBadHtml skips fetching and is shown
                    // without metadata.
                    if (isDifferentHtml(item.uri)) {
                        // The uri goes to a remote metadata task; otherwise the item is shown with
                        // empty metadata, which gives title-only information.
                        pendingItem = item;
                        final MetadataTaskBase.Listener listener = new MetadataTaskBase.Listener() {

                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                final MetadataTaskBase.Listener listener = new MetadataTaskBase.Listener() {

                    @Override
                    public void onMetadataLoaded(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                // Asset tracks are opened under the playlist's asset folder. Example: folder
                // sounds and uri a.mp3 open sounds/a.mp3; a null or empty folder uses the uri
                // alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        final String assetFolder = playlist != null ? playlist.assetFolder : null;
                        String assetFilename = item.uri;
                        if ((assetFolder != null) && (!"".equals(assetFolder))) assetFilename = assetFolder + "/" + assetFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        return;
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(Audioplayer_1596053635_88bb8fad1f.this, R.string.metadata_not_found, Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item, non-asset and not a live stream, is read from its uri by the
                // stream metadata task.
                StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;

            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Repeat items need a playlist to count as handled. Shuffle items set handled to false, so the
     * base class also sees them after the mode changes. Anything not handled here is passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                case R.id.goto_current_track:
                    // Scrolls only when a current track exists; -1 means no track has been chosen
                    // yet.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        if (layoutManager != null) {
                            layoutManager.scrollToPosition(playlist.getCurrentIndex());
                        }
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                    break;
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // The share text prefers the service's now-playing text, unless it is the no-track
                // string, plus the uri for web links; then the playlist's current item; then the
                // app name.
                case R.id.share: {
                    String shareMessage = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        final String currentTrackName = audioService.getNowPlayingText();
                        if ((currentTrackName != null) && (currentTrackName.length() > 0) && (!currentTrackName.equals(getString(R.string.no_track)))) {
                            shareMessage = getString(R.string.listening_to, currentTrackName);
                        }
                        final AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if ((nowPlayingItem != null) && nowPlayingItem.isWebLink()) {
                            if (shareMessage.length() > 0) shareMessage += " ";
                            shareMessage += nowPlayingItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        final AudioItem currentTrackItem = playlist.getCurrentItem();
                        shareMessage = getListeningToText(currentTrackItem);
                    }
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(intent);
                    handled = true;
                    break;
                }
                // The list position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                case R.id.refresh:
                    saveListPosition();
                    startPlaylistExpand();
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; with sharing off it is removed.
        if (showShareMenu) {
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

        // Keeps the refresh item only when the playlist can be refreshed, and starts an animation
        // that was requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked submenu entries mirror the effective modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                MenuItem modeItem = submenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each context item's id is the track position and its group id the action: 6 info, 1 to 3
     * sounds, 4 share, 11 download then play, 12 download, 13 cancel download, 14 and 15 play, 16
     * pause, 17 stop, 18 reset position, 19 delete. An id of -1 or an unknown group goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

            final int position = item.getItemId();
            if (position == -1) {
                return super.onContextItemSelected(item);
            }
            final int groupId = item.getGroupId();
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    if (showRingtoneOption) {
                        // Setting a system sound needs write-settings permission first;
                        // requestWriteSettingsPermission resumes through onActivityResult, which
                        // then runs the storage check in requestSetSound.
                        if (canWriteSettings()) {
                            requestSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: {
                    if (!showShareOption) {
                        break;
                    }
                    // Share audio item
                    String listeningToText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            listeningToText = getListeningToText(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    String shareMessage = listeningToText;
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(intent);
                    break;
                }
                // For remote, non-live tracks: a play intent for the service carries the index,
                // player type, playlist id, manager prefix, optional title and a pending intent
                // that reloads the playlist file. It is wrapped in a PendingIntent handed to the
                // cache service, which downloads the file with auto-play.
                case 11: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemoteFile() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodeSource,
                            // so the load and play intents are kept as distinct pending intents.
                            int requestCode = RequestCodeSource.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev28802.app853565.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1596053635_88bb8fad1f_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1596053635_88bb8fad1f_PlaylistManager.buildLoadIntent(this, "Audioplayer_1596053635_88bb8fad1f_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // Uses the bound cache service when connected; otherwise the same
                                // download is requested by starting the cache service with the
                                // DOWNLOAD action and autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemoteFile() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is started by intent with
                            // autoplay off.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {

                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {

                    // Pause and stop act only when the long-pressed row is the current track of
                    // the list the service is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {

                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {

                    // For the playing track the service seeks to 0 and the cached position is
                    // reset; for any other track only the cached position is reset, which needs
                    // the cache service. The list redraws only when one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete goes to the bound cache service when connected, otherwise
                            // through a DELETE intent to the same service.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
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
     * Reads the player type, binds the audio service with the START action unless a bind is
     * already pending, registers the three local receivers if they are not registered, then
     * refreshes the playback UI from whatever state is known.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.ixlerel.dev28802.app853565.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app853565.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app853565.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev28802.app853565.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053635_88bb8fad1f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onPause() {

        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onStop() {

        super.onStop();
        // The playlist is saved only when it is managed by the manager and the manager is not
        // already saving or expanding.
        if (playlistIsExpandable) {
            if (!Audioplayer_1596053635_88bb8fad1f_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding uses the same test as onStart's bind, and both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // deregister the local receivers while the activity is in the background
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

        // Cached views are dropped; updatePlaybackUi and the receiver look them up again.
        seekBar = null;
        trackTitleView = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Any metadata fetch is cancelled so its listener does not post dialog work for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Restarting after a stop repeats the manager's last completed step: an expanded list is
     * expanded again and a saved one is loaded with a one-day (86,400,000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audioplayer_1596053635_88bb8fad1f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll offset is captured from
     * the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
     * along with the playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ((firstVisible != RecyclerView.NO_POSITION)) listIndex = firstVisible;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the row index is read back; the default of 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
        // Play installs the activity's list in the service and starts from its current index, or
        // from 0 without a playlist.
        case R.id.play:
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // On the now-playing list next and previous go to the service; otherwise only the
        // activity's own cursor moves and the rows are redrawn, with no playback started.
        case R.id.next:
            if (isNowPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.prev:
            if (isNowPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the effective mode
        // and toasts the new state.
        case R.id.indicator_shuffle:
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            final Playlist.RepeatMode repeat = getEffectiveRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, toasting each new
            // mode.
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, for rows no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu; the item id of every entry is the position and its
        // group id the action, matching onContextItemSelected. The ringtone entry also needs a
        // phone.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            // no context menu for invalid list items
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationOption) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmOption) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareOption) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, using the position stored
     * before the request; the sound is set only when the first result is granted, and the pending
     * values are always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // 50 is the request code used for the write-settings screen. If permission is now granted,
        // a stored request resumes through requestSetSound; otherwise it is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // We resumed from the write system settings screen. Resume setting the
                // pending item position as the sound.
                if (pendingRequestCode != -1) {
                    if (pendingPosition != -1) {
                        requestSetSound(pendingRequestCode, pendingPosition);
                    }
                }

            } else {

                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and asks before opening the system screen that lets this package write
     * settings; the result returns to onActivityResult with code 50, and declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {

        pendingRequestCode = code;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // start the write system settings screen. When the user returns to this
                    // activity, the onActivityResult() method will be called.
                    Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:" + "com.ixlerel.dev28802.app853565"));
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        // A title color of -1 leaves the controls background unchanged; the swatch color goes to
        // applyThemeColor, where -1 again means derive from the toolbar theme.
        if (titleColor != -1) {
            controlsBackgroundColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(swatchColor);
    }
}
