/*
 * Shows one activity's audio playlist with transport controls and drives playback through a bound
 * AudioService. The service is bound in onStart and unbound in onStop, together with three local
 * broadcast receivers. The playlist is built from resource arrays, or, when it is expandable, it
 * is loaded, expanded and saved by a playlist manager service whose broadcasts
 * PlaylistManagerReceiver handles. The local playlist and the service queue are separate objects
 * reconciled through isSamePlaylist, and most UI updates apply only while the service plays this
 * playlist. Shuffle and repeat modes persist in shared preferences. Track context menus open
 * metadata dialogs, set system sounds after permission checks, share, or manage cached downloads.
 */
package com.ixlerel.dev28802.app853565;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audioplayer_1596053650_5f32262b07 extends AndromoActivity

        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

        // region Variables

        private LocalBroadcastManager localBroadcastManager;
        /**
         * Reported as the activity type for analytics; getAnalyticsEventName lowercases it and
         * appends "_event", so the event name is "audio_event".
         */
        private static final String STREAM_ANALYTICS_CATEGORY_NAME = "Audio";

        /**
         * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them
         * or starts work for them. removeDialog discards them, so the next showDialog builds a
         * fresh one.
         */
        static final int DIALOG_TRACKINFO = 2;
        static final int DIALOG_WAIT_TRACKINFO = 3;
        /**
         * Request code for the system write-settings screen; onActivityResult matches it and
         * resumes the pending sound request. It is kept apart from the codes 1 to 3 that
         * requestSetAsSound passes to requestPermissions.
         */
        private static final int SET_RINGTONE_REQUEST_ID = 50;

        private static boolean isFirstRun = true;

        private int toolbarColor;

        /**
         * Shared by every instance of this activity; isParentReachable asks it whether the
         * material theme is in use.
         */
        private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
        /**
         * -1 means the theme id has not been looked up yet. onCreate fills it from AppInfo, and
         * share texts pass it to AppInfo.getAppName for the fallback caption.
         */
        int themeId = -1;

        /**
         * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
         * in the instance state and compared with the "no track" string to decide whether an
         * incoming now-playing text may replace the current one.
         */
        private String statusText;

        /**
         * Set by audioServiceConnection and cleared in onDestroy. It stays set after onStop
         * unbinds, so most uses check it for null and many also check isPlayingCurrentPlaylist.
         */
        private AudioService audioService;
        private AudioServiceReceiver audioServiceReceiver;
        /**
         * cacheBound and audioCacheService are set only once cacheServiceConnection has connected.
         * While audioCacheService is null, download and delete requests go to AudioCacheService as
         * intents instead of direct calls, and cancel-download and cache-position resets are
         * skipped.
         */
        private boolean cacheBound;
        private AudioCacheService audioCacheService;
        /**
         * These receivers are registered in onStart through the local broadcast manager, then
         * unregistered and nulled in onStop. The null checks in onStart therefore register each
         * one once per start.
         */
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;
        private CacheSyncTask cacheTask;
        /**
         * Content view of the track-info dialog, inflated in onCreateDialog and read by
         * onPrepareDialog and onSaveInstanceState.
         */
        private View trackInfoView;

        /**
         * Texts and scroll offset shown by the track-info dialog. loadTrackInfo fills them and
         * onPrepareDialog copies them into trackInfoView. They are saved and restored through the
         * instance state, so a recreated dialog shows the same content.
         */
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose metadata is being fetched; it is non-null while the wait dialog is pending.
         * It is saved as a parcelable so a recreated activity reopens the wait state and fetches
         * again. loadTrackInfo and a cancelled wait dialog clear it.
         */
        AudioItem gettingTrackInfoItem;
        /**
         * Running metadata task, kept so the wait dialog's cancel and onDestroy can cancel it;
         * loadTrackInfo nulls it when a result arrives.
         */
        MetadataTaskBase trackInfoTask;
        /**
         * Uri of the last live stream whose metadata came back null or empty. isNewBadHtml
         * compares against it, so that stream's info is shown without another fetch. It is
         * declared volatile and is written from the metadata listener.
         */
        volatile String lastBadHtml;
        volatile String trackLookupMessage;

        /**
         * True when the resource arrays describe a playlist the manager service must expand. It
         * turns on the refresh action and gates saving in onStop and reloading in onRestart; it is
         * saved in the instance state.
         */
        private boolean playlistExpandable;
        /**
         * Request to start track 0 once both the playlist and the service are ready. Whichever of
         * onServiceConnected and setupAdapter sees both first consumes and clears it.
         */
        private boolean pendingAutoPlay;

        private boolean retainingInstance;

        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;

        /**
         * Refresh menu item, held only while needRefreshAction keeps it in the menu.
         * startProgressWhenReady records a spinner request made before the menu existed, and
         * onCreateOptionsMenu replays it.
         */
        private MenuItem refreshMenuItem;
        private boolean startProgressWhenReady;
        /**
         * Whether the options menu keeps the refresh item; set for expandable playlists and saved
         * in the instance state.
         */
        private boolean needRefreshAction;

        /**
         * True while the track-info dialog is open; its OK and cancel handlers clear it. onCreate
         * also uses it to load the saved playlist with a max age of 0 while that dialog is shown
         * or being restored.
         */
        boolean showingTrackInfo;

        /**
         * The activity's own playlist. onServiceConnected may swap it for the service's queue
         * object when both are the same playlist; after that, index and state changes are shared
         * by both sides.
         */
        private Playlist playlist;

        private CacheMonitor cacheMonitor;

        /**
         * Views found lazily by the setters; onStop nulls seekBar and trackTitleView so they are
         * looked up again after a restart.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position, held while
         * a permission dialog or the settings screen is open. -1 means nothing is pending. The
         * dialog, settings and permission callbacks reset both to -1 when the flow ends.
         */
        private int pendingRequestCode = -1;
        private int pendingItemIndex = -1;

        /**
         * Replaced in onStart from PodcastPreferences each time the activity starts.
         */
        private PlayerType playerType = PlayerType.STREAM;

        /**
         * One toast reused by showToast, so a new message replaces the text of the one on screen
         * instead of queueing another.
         */
        private Toast toast = null;

        /**
         * Tints for the playback controls. The primary tint covers play, pause, prev, next, the
         * title and the times; the secondary covers inactive shuffle and repeat icons.
         * applyToolbarColors replaces the initial values.
         */
        private int primaryTint = -536870913;
        private int secondaryTint = -536870913;

        /**
         * serviceBound is set by the connection callback, and serviceBinding from bindService
         * until onStop. onStart binds only when both are false, and onStop unbinds when either is
         * true.
         */
        private boolean serviceBound = false;
        private boolean serviceBinding = false;

        /**
         * Feature switches checked both when onCreateTrackContextMenu adds entries and when
         * onContextItemSelected handles them.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;
        private boolean shareEnabled = true;

        /**
         * When false, onCreateOptionsMenu removes the share item from the menu.
         */
        private boolean showShareAction = true;

        /**
         * Visibility the blinker applies on its next tick; it flips after each tick.
         */
        private boolean blinkVisible = false;
        /**
         * Created during activity construction on the main thread, so runnables posted to it, such
         * as those from loadTrackInfo and the asset-open error path, run on the main thread.
         */
        private final Handler handler = new Handler();
        /**
         * Display rotation recorded in onCreate.
         */
        private int lastRotation = -1;

        /**
         * Track index from the "AutoPlayTrack" extra on a fresh start, -1 when absent. It takes
         * precedence over pendingAutoPlay and is cleared once used.
         */
        private int autoPlayTrack = -1;

        // endregion

        private ServiceConnection audioServiceConnection = new ServiceConnection() {
            // Runs on each connection. It takes the service from the binder, refreshes the
            // controls and restarts the pause blink, then reconciles queues. A non-empty service
            // queue for the same playlist replaces the local object; an empty one receives the
            // local playlist; a different playlist is not replaced here. Pending auto-play comes
            // last, after the reconciliation.
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // bound to the audio service; get its instance from the binder
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // Being paused on this playlist means the current time should blink, just as when
                // the receiver sees a Paused state.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist audioQueue = audioService.getPlaylist();
                    if (audioQueue != null && audioQueue.size() != 0) {
                        if (playlist.isSamePlaylist(audioQueue)) {
                            playlist = audioQueue;
                            // Cleared the same way playTrack clears them before the service is
                            // used with this playlist.
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioQueue);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // autoPlayTrack wins over pendingAutoPlay, and both are cleared so the request
                    // fires once. For example, an extra of 3 plays track 3 here and resets
                    // autoPlayTrack to -1, so a later setupAdapter call does not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                // Icons come from the saved preferences first, so they show the stored modes
                // rather than whatever the service reports.
                updateShuffleIcon(getShuffleMode());

                updateRepeatIcon(getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

        /**
         * Switches the cache service to the "audio_cache.dat" file, then starts merge-and-delete
         * for this activity's own cache file, in that order.
         */
        private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // bound to the cache service; get its instance from the binder
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.switchCacheFile("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Audioplayer_1596053650_5f32262b07_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The cache service reference is kept, but cacheMonitor is dropped with the
                // connection.
                cacheBound = false;
                cacheMonitor = null;
            }
        };

        // toggles the current time view while playback is paused
        private Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // The view is null until setCurrentTimeText or refreshPlaybackUi has looked it up.
                // Flipping after applying makes it alternate between visible and invisible on each
                // tick, and resetBlink restores it to visible.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        /**
         * Polls the service once a second and shows the position on the seek bar and time label.
         * It reposts itself only while the service is playing, so the loop ends by itself on pause
         * or stop. refreshPlaybackUi starts it.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        // -1 means no position is available. The seek bar is handed -1, which
                        // ProgressBar clamps to 0, and the label shows "0:00".
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        /**
         * Builds the share text for an item. With a title, any present artist, album and year
         * follow in brackets, comma separated: title "Song", artist "A", no album, year "1999"
         * gives "Song (A, 1999)". Web links add a space and the uri. Without a title the uri alone
         * is used, and a null item gives an empty name. The result is wrapped in the listening_to
         * string.
         */
        private String formatNowPlaying(AudioItem currentTrack) {
            String nowPlaying = "";

            if (currentTrack != null) {
                String title = currentTrack.title;
                if (title != null && title.length() > 0) {
                    String artist = currentTrack.artist;
                    String album = currentTrack.album;
                    String year = currentTrack.year;
                    boolean haveArtist = false;
                    boolean haveAlbum = false;
                    boolean haveYear = false;

                    if (artist != null && artist.length() > 0)
                        haveArtist = true;
                    if (album != null && album.length() > 0)
                        haveAlbum = true;
                    if (year != null && year.length() > 0)
                        haveYear = true;

                    nowPlaying = title;
                    if (haveArtist || haveAlbum || haveYear) {
                        nowPlaying = title + " (";

                        if (haveArtist) {
                            nowPlaying += artist;
                            if (haveAlbum) {
                                nowPlaying += ", ";
                                nowPlaying += album;
                            }
                            if (haveYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        } else if (haveYear) {
                            nowPlaying += year;
                        }

                        nowPlaying += ")";
                    }
                    if (currentTrack.isWebLink())
                        nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + currentTrack.uri;
                } else {
                    String url = currentTrack.uri;
                    if (url != null && url.length() > 0)
                        nowPlaying = currentTrack.uri;
                }

            }

            return getString(R.string.listening_to, nowPlaying);
        }

        /**
         * Validates before starting SetRingtoneService: external storage mounted, a playlist, a
         * valid position, not a live stream, and a phone radio when the type is ringtone. Each
         * failure shows a long toast and returns. On success the item, the playlist's asset folder
         * and the ringtone type go to the service as extras.
         */
        private void setRingtoneFromItem(final int position, int ringtoneType) {
            if (!isExternalStorageMounted()) {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without a phone
                    // radio; only the ringtone type is refused there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    serviceIntent.putExtra("com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Entry point after the write-settings check. Without WRITE_EXTERNAL_STORAGE it asks for
         * the permission, first showing an explanation dialog when the system says one is due. It
         * uses the menu group 1, 2 or 3 as the request code so onRequestPermissionsResult can pick
         * the sound type. With the permission already held it sets the sound at once and clears
         * the pending values.
         */
        private void requestSetAsSound(int requestCode, final int itemIndex) {
            // Stored first so the dialog listeners and onRequestPermissionsResult, which run
            // later, still know the request.
            pendingRequestCode = requestCode;
            pendingItemIndex = itemIndex;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                // Uses the stored code because this listener runs
                                                // after the method has returned.
                                                ActivityCompat.requestPermissions(Audioplayer_1596053650_5f32262b07.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                            }
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            {
                                                // Declining or dismissing the explanation drops the
                                                // pending request, so a later permission result
                                                // cannot act on it.
                                                pendingRequestCode = -1;
                                                pendingItemIndex = -1;
                                            }
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                    );
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Codes 1, 2 and 3 are the context-menu groups for ringtone, notification and
                // alarm; other codes do nothing but still clear the pending state.
                switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
                }
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        /**
         * Asks the playlist manager service to load the saved JSON playlist, passing how old the
         * file may be. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
         * PlaylistManagerReceiver; the latter triggers expandPlaylist.
         */
        private void startPlaylistLoad(long maxAgeMillis) {
            Intent managerIntent = new Intent(
                    "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audioplayer_1596053650_5f32262b07_PlaylistManager.class);

            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053650_5f32262b07_playlist.json");
            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

            startService(managerIntent);
        }

        /**
         * Result callback of the metadata tasks, also called with empty metadata when no fetch is
         * possible. It first clears the task and item, so a later cancel of the wait dialog finds
         * nothing to cancel. It then posts to the main thread to close the wait dialog, fill the
         * fields and show the track-info dialog. Artist, album and year are blanked, so that
         * dialog shows title, stream info and description.
         */
        @SuppressWarnings("deprecation")
        void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_TRACKINFO);
                        String info;
                        // StreamMetadata.empty() is compared by reference, so a different object
                        // carrying no data takes the metadata branch.
                        if (metadata == null || metadata == StreamMetadata.empty()) {
                            trackInfoTitle = item.title;
                            info = "";
                        } else {
                            String newLine = System.getProperty("line.separator");
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune"; an empty song title leaves just
                            // "Radio".
                            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                            // The info block lists online status (status not 0), current and
                            // unique listeners, peak, maximum and bitrate, one per line.
                            info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                            info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                            info += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                            info += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                            info += getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        trackInfoShoutcast = info;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACKINFO);
                        isNewBadHtml(item.uri);
                    }
                });
            }
        }

        /**
         * Applies the mode to the local playlist and to the service queue, refreshes the icon and
         * stores the mode name under "PLAYLIST_MODE". It shows the toast only when a non-empty
         * message is given. The local playlist is shuffled first, so the order comparison below
         * sees its new order.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    playlist.shuffle();
            }
            Playlist serviceQueue = null;
            if (audioService != null)
                serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                serviceQueue.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // Skips shuffling the service queue when it already has the local order, for
                    // instance because onServiceConnected made them the same object. Without a
                    // local playlist the service queue is shuffled unconditionally.
                    boolean shouldShuffle = playlist != null ? !serviceQueue.hasSameOrder(playlist) : true;
                    if (shouldShuffle)
                        serviceQueue.shuffle();
                }
            }
            updateShuffleIcon(shuffleMode);

            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    // commit writes before returning, so getSavedShuffleMode reads the new value
                    // on the next lookup.
                    editor.commit();
                }
            }
            if (toastMessage != null && toastMessage.length() > 0)
                showToast(toastMessage);
        }

        /**
         * Shows the mode on the shuffle button. SEQUENTIAL, and any other value through the shared
         * default label, sets the shuffle drawable with the secondary tint; SHUFFLE keeps the
         * current drawable and uses the primary tint.
         */
        private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                int tint;
                switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                }
                shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * OFF and unknown values use the plain repeat icon with the secondary tint. ONE_TRACK uses
         * the repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
         */
        private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
            ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                int tint;
                switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                }
                repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Order is service, local playlist, icon, then the mode name under "REPEAT_MODE", which
         * getSavedRepeatMode reads back first on later lookups.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }

            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }
            updateRepeatIcon(repeatMode);

            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
            if (toastMessage != null && toastMessage.length() > 0)
                showToast(toastMessage);
        }

        /**
         * The pause button shows only when the service is playing this activity's playlist; in
         * every other case the play button shows, so one of the two is visible when both exist.
         */
        private void updatePlayPauseButtons(boolean playing) {
            boolean showPause = playing && isPlayingCurrentPlaylist();
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

        /**
         * False when the cache service is not bound or the name is null or empty; otherwise it
         * checks that a file exists at the path the cache service builds for the name.
         */
        private boolean isCacheFileAvailable(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * From Android 6.0 (M) the write-settings grant is given by the user in system settings
         * and is checked here; earlier versions return true.
         */
        private boolean canWriteSettings() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return Settings.System.canWrite(this);
            else
                return true;
        }

        /**
         * Stores the pending request, then offers to open the system write-settings screen for
         * this package with startActivityForResult. onActivityResult checks the grant and, if
         * given, continues into requestSetAsSound with the stored values, which still checks the
         * storage permission.
         */
        private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
            pendingRequestCode = requestCode;
            pendingItemIndex = itemIndex;
            showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.ixlerel.dev28802.app853565"));
                                    startActivityForResult(intent, SET_RINGTONE_REQUEST_ID);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
            );
        }

        /**
         * Hands a freshly loaded playlist to the service without losing its current track. If the
         * service queue differs in content but is the same playlist, the current index is carried
         * over. That is the service's own index when it still points at the service's current
         * item; otherwise it is that item's position in the new list, searched by item and then by
         * uri. A service playing a different playlist returns early and is left alone.
         */
        private void setPlaylistFromManager(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                if (serviceQueue != null) {
                    Playlist.isDebugEnabled();
                    if (!serviceQueue.contentEquals((Object)playlist)) {
                        if (!serviceQueue.isSamePlaylist(newPlaylist))
                            return;
                        int serviceIndex = serviceQueue.getCurrentIndex();
                        // Example: the service reports index -1 but is playing an item found at
                        // position 5 of the new list, so the new list's current index becomes 5.
                        // If the item is found in neither form, the index stays -1 and is not
                        // applied.
                        if (serviceIndex == -1 || !AudioItem.same(serviceQueue.getItem(serviceIndex), audioService.getCurrentItem())) {
                            // Check to see if new playlist contains current service track
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                serviceIndex = newPlaylist.indexOf(serviceItem);
                                if (serviceIndex == -1)
                                    serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            } else
                                serviceIndex = -1;
                        }
                        if (newPlaylist.isValidIndex(serviceIndex))
                            newPlaylist.setCurrentIndex(serviceIndex);
                    }
                    // The playback state is copied whether the contents were equal or the index
                    // was carried over.
                    newPlaylist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.errorCount = 0;
            }
        }

        /**
         * Null and empty messages are ignored.
         */
        private void showToast(String message) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        /**
         * -1 means the toolbar swatch gave no title colour; the toolbar theme's primary text
         * colour is then used, and without that theme attribute primaryTint keeps its value. The
         * secondary tint is derived from the theme and the primary tint, or equals the primary.
         * Transport controls and time labels get the primary tint, shuffle and repeat the
         * secondary; updateShuffleIcon and updateRepeatIcon later switch those two to primary for
         * active modes.
         */
        private void applyToolbarColors(int titleColor) {
            // Toolbar title color has priority over toolbar swatch
            if (titleColor == -1) {
                int themeStyle = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
                if (themeStyle != 0) {
                    titleColor = DisplayUtils.getPrimaryTextColor(DisplayUtils.getThemedContext(this, themeStyle));
                    primaryTint = titleColor;
                }
            } else {
                primaryTint = titleColor;
            }
            secondaryTint = primaryTint;
            int themeStyle = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                secondaryTint = DisplayUtils.getSecondaryColor(DisplayUtils.getThemedContext(this, themeStyle), primaryTint);
            }

            ImageView playButton = (ImageView)findViewById(R.id.play);
            if (playButton != null)
                playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

            ImageView pauseButton = (ImageView)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

            TextView titleView = (TextView)findViewById(R.id.track_title);
            if (titleView != null)
                titleView.setTextColor(primaryTint);

            TextView timePlayedView = (TextView)findViewById(R.id.time_current);
            if (timePlayedView != null)
                timePlayedView.setTextColor(primaryTint);

            ImageView prevView = (ImageView)findViewById(R.id.prev);
            if (prevView != null)
                prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

            ImageView nextView = (ImageView)findViewById(R.id.next);
            if (nextView != null)
                nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

            ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (shuffleView != null)
                shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

            ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
            if (repeatView != null)
                repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

            TextView totalTimeView = (TextView)findViewById(R.id.time_total);
            if (totalTimeView != null)
                totalTimeView.setTextColor(primaryTint);
        }

        /**
         * Looks up the total-time label on first use and caches it.
         */
        private void setTotalTimeText(String formattedTime) {
            if (totalTimeView == null)
                totalTimeView = (TextView)findViewById(R.id.time_total);
            if (totalTimeView != null)
                totalTimeView.setText(formattedTime);
        }

        /**
         * Makes position current in the local playlist, hands that playlist to the service and
         * sends the play action with the track index. Nothing is sent if the adapter has no item
         * at that position or the service is not connected. Clearing trackTitleView makes the next
         * refreshPlaybackUi rewrite the title from the service.
         */
        private void playTrack(int position) {
            if (playlist != null)
                playlist.setCurrentIndex(position);

            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            AudioItem item = adapter != null ? adapter.getItem(position) : null;
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", position);
                startService(playIntent);

                trackTitleView = null;

                // When not bound yet, the play intent doubles as the bind intent, and the UI is
                // refreshed from onServiceConnected instead.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                refreshPlaybackUi();
            }
        }

        private void setCurrentTimeText(String formattedTime) {
            if (currentTimeView == null)
                currentTimeView = (TextView)findViewById(R.id.time_current);
            if (currentTimeView != null)
                currentTimeView.setText(formattedTime);
        }

        /**
         * Gives "audio_event".
         */
        private static String getAnalyticsEventName() {
            return Audioplayer_1596053650_5f32262b07.STREAM_ANALYTICS_CATEGORY_NAME.toLowerCase() + "_event";
        }

        /**
         * Only the three RingtoneManager types are valid; anything else throws
         * IllegalArgumentException, and the callers here pass only those constants.
         */
        private String getRingtoneTypeName(int ringtoneType) {
            int resId;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    resId = R.string.alarm_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
            return getString(resId);
        }

        /**
         * statusText is updated even when the view cannot be found, so the saved state and the "no
         * track" checks still see the latest title.
         */
        private void setTrackTitle(String trackTitle) {
            statusText = trackTitle;
            if (trackTitleView == null)
                trackTitleView = (TextView)findViewById(R.id.track_title);
            if (trackTitleView != null)
                trackTitleView.setText(trackTitle);
        }

        // region playlist stuff

        private void expandPlaylist() {
            // Asks the playlist manager service to rebuild the playlist from the resource arrays
            // and save it afterwards. A playlist built from the path, modes and owner class is
            // published through setCurrentPlaylist before the intent is sent. The spinner runs
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            Intent managerIntent = new Intent(
                    "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audioplayer_1596053650_5f32262b07_PlaylistManager.class);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audioplayer_1596053650_5f32262b07/playlist_2";
            expander.creationMode = Playlist.CreationMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();

            Audioplayer_1596053650_5f32262b07_PlaylistManager.setCurrentPlaylist(expander.build());

            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1596053650_5f32262b07_track_files);
            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1596053650_5f32262b07_track_titles);
            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1596053650_5f32262b07_track_descriptions);
            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1596053650_5f32262b07_track_types);

            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053650_5f32262b07_playlist.json");
            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(managerIntent);

            startRefreshSpinner();
        }

        /**
         * Creates the adapter on the first call, with this activity as context and as both
         * listeners; later calls only give it the new playlist. It then restores the scroll
         * position and handles pending auto-play, which needs both a playlist and the service.
         */
        private void setupAdapter() {
            if (recyclerView == null)
                return;
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audioplayer_1596053650_5f32262b07);
                recyclerView.setAdapter(adapter);

            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts a track only when the service is stopped, or is paused on
                    // another playlist; playback running or paused on this playlist is left as is.
                    // autoPlayTrack is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                        playTrack(0);
                } else
                    return;

                // Reached after either auto-play branch, so a pending request is dropped even when
                // no track was started; with nothing pending the method has already returned.
                pendingAutoPlay = false;
            }
        }

        // endregion

        // region helpers

        private SharedPreferences getAudioPreferences() {
            // Preferences holding "REPEAT_MODE" and "PLAYLIST_MODE", read by getSavedRepeatMode
            // and getSavedShuffleMode.
            return getSharedPreferences(
                    "com.ixlerel.dev28802.app853565.AudioActivity",
                    MODE_PRIVATE);
        }

        /**
         * The saved value wins. The fallbacks to the playlist, then the service, then OFF apply
         * only when getSavedRepeatMode returns null, which happens when no preferences object
         * comes back.
         */
        private Playlist.RepeatMode getRepeatMode() {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            if (repeatMode == null) {
                if (playlist != null)
                    repeatMode = playlist.repeatMode;
                else if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }

            return repeatMode;
        }

        /**
         * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
         */
        private Playlist.ShuffleMode getShuffleMode() {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == null) {
                if (playlist != null)
                    shuffleMode = playlist.shuffleMode;
                else if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

            return shuffleMode;
        }

        /**
         * A missing key yields OFF through the default name. valueOf throws
         * IllegalArgumentException if the stored text is not a constant name.
         */
        private Playlist.RepeatMode getSavedRepeatMode() {
            Playlist.RepeatMode repeatMode = null;
            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null) {
                repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }
            return repeatMode;
        }

        /**
         * Same as getSavedRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
         */
        private Playlist.ShuffleMode getSavedShuffleMode() {
            Playlist.ShuffleMode shuffleMode = null;
            SharedPreferences prefs = getAudioPreferences();
            if (prefs != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
            return shuffleMode;
        }

        /**
         * Uses this activity's private preferences, not the shared audio ones; "listIndex"
         * defaults to 0, the top of the list.
         */
        private void restoreScrollPosition() {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        /**
         * Stores the first fully visible row, or 0 when none is fully visible. When a playlist
         * exists, its state name and current index are stored too.
         */
        private void saveScrollPosition() {
            if (layoutManager != null) {
                int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstVisiblePosition == RecyclerView.NO_POSITION)
                    firstVisiblePosition = 0;

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", firstVisiblePosition);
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
         * Looks up the seek bar if needed, then zeroes both the bar and the label.
         */
        private void resetProgress() {
            if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
                seekBar.setProgress(0);
            setCurrentTimeText("0:00");
        }

        /**
         * True only when the service is connected and its queue is this activity's playlist. It
         * gates seeking, receiver updates and which button shows.
         */
        private boolean isPlayingCurrentPlaylist() {
            return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        /**
         * Assumes a phone radio when no TelephonyManager is available; otherwise PHONE_TYPE_NONE,
         * as on Wi-Fi-only tablets, means none.
         */
        private boolean hasTelephony() {
            boolean telephonyEnabled = true;
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                telephonyEnabled = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            return telephonyEnabled;
        }

        private void startBlink() {
            if (blinker != null)
                blinker.start();
        }

        private static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * False for a null uri and for the uri that last returned no metadata; true for any other.
         * onPrepareDialog therefore fetches a stream's metadata until that stream fails, then
         * skips it until a different stream fails.
         */
        private boolean isNewBadHtml(String uri) {
            return uri != null && !uri.equals(lastBadHtml);
        }

        /**
         * Expands the refresh item's action view when the menu exists. Otherwise it records the
         * request, and onCreateOptionsMenu starts it once the menu is built.
         */
        private void startRefreshSpinner() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            } else
                startProgressWhenReady = true;
        }

        /**
         * Also clears a recorded request, so a menu built later does not start the spinner.
         */
        void stopRefreshSpinner() {
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        /**
         * Rebuilds the control strip from the service. When the service plays this playlist, it
         * enables seeking, sets the range to the track duration, fills title and times, restarts
         * progressUpdater while playing and installs the seek listener. Otherwise it disables and
         * zeroes the bar, shows play, sets both times to "0:00" and the title to "no track", stops
         * the blink and redraws the list.
         */
        private void refreshPlaybackUi() {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The service's text replaces the title only when no title view is cached,
                        // no title was recorded, or the title still reads "no track". A title set
                        // by a receiver is therefore not overwritten here.
                        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(audioService.getNowPlayingText());
                        String formattedTime;
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            formattedTime = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(0);
                            formattedTime = "0:00";
                        }
                        setCurrentTimeText(formattedTime);
                        int duration = audioService.getDuration();
                        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                        // Restarts the one-second polling, which stops by itself when playback
                        // stops.
                        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user are acted on; setProgress calls from the code
                            // also fire this callback, with fromUser false.
                            if (fromUser) {
                                if (audioService != null) {
                                    // only seek the service when it plays this activity's playlist
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The playlist is handed over through the static setCurrentPlaylist, not through the
         * intent, and this happens before the SAVE intent is sent. The PLAYLIST_SAVED answer is
         * not acted on by the receiver.
         */
        private void savePlaylist() {
            Intent managerIntent = new Intent(
                    "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audioplayer_1596053650_5f32262b07_PlaylistManager.class);

            managerIntent.putExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.FILENAME", "Audioplayer_1596053650_5f32262b07_playlist.json");

            Audioplayer_1596053650_5f32262b07_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent);
        }

        /**
         * Stops blinking and forces the time label visible, since a tick may have left it
         * invisible; it does nothing until the label has been looked up.
         */
        private void resetBlink() {
            if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * One listener serves both buttons and tells them apart by the button constant; the cancel
         * listener covers dismissal without a button.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        // endregion

        @Override
        public void onItemClick(int position) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            if (position < 0) return;
            playTrack(position);
            // analytics event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        /**
         * Encodes the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
         * share) and the track position in the item id; onContextItemSelected decodes the same
         * scheme. Track info is offered only for a non-null item and the ringtone entry only with
         * a phone radio. Nothing is added for an invalid position.
         */
        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audioplayer_1596053650_5f32262b07_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return Audioplayer_1596053650_5f32262b07.STREAM_ANALYTICS_CATEGORY_NAME;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        /**
         * Going up to a parent is offered only with the material theme.
         */
        @Override
        protected boolean isParentReachable() {
            return themeChecker.hasTheme(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() { return true; }

        /**
         * Return from the write-settings screen. When the grant was given and a request is
         * pending, it resumes through requestSetAsSound, which then checks the storage permission;
         * otherwise the pending request is dropped.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode == SET_RINGTONE_REQUEST_ID) {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestSetAsSound(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Play hands the local playlist to the service and plays its current index. Pause and stop
         * go to the service. Prev and next go to the service only when it plays this playlist;
         * otherwise they move the local current track and redraw without playing. Shuffle toggles,
         * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
         */
        @Override
        public void onClick(View view) {
            if (view == null)
                return;
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is sent when there is no local playlist.
                    playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Only the selection in the list moves here; nothing plays until play is
                    // pressed.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }

        /**
         * The item id carries the track position and the group id the action. Id -1 and unknown
         * groups go to the base class, and every handled group returns true. Groups 11 to 19 cover
         * downloads and per-track playback control.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            int position = item.getItemId();
            if (position == -1)
                return super.onContextItemSelected(item);
            int groupId = item.getGroupId();
            boolean trackAnalytics = false;
            switch (groupId) {
                // Only records the item and shows the wait dialog; the fetch starts in
                // onPrepareDialog for DIALOG_WAIT_TRACKINFO.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            gettingTrackInfoItem = playlistItem;
                            showDialog(DIALOG_WAIT_TRACKINFO);
                        }
                    }
                }
                break;

                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // The settings grant is checked first and storage second: both paths end
                        // in requestSetAsSound, either directly or after the settings screen
                        // returns.
                        if (canWriteSettings())
                            requestSetAsSound(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(groupId, position);
                        else
                            requestWriteSettingsPermission(groupId, position);
                    }
                    break;

                // Builds a plain-text share from formatNowPlaying, falling back to the app name in
                // the listening_to string when that text is empty. A missing playlist or item
                // shows an error toast instead.
                case 4: { // share
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String listening = formatNowPlaying(shareItem);
                                if (listening.length() == 0) {
                                    String caption = AppInfo.getAppName(this, themeId);
                                    listening = getString(R.string.listening_to, caption);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                }
                break;

                // Downloads a remote, non-live item and gives the cache service a PendingIntent
                // that plays it. The play intent carries the track index, player type 0, the
                // playlist id, the manager action prefix and the title when present. It also
                // carries a PendingIntent that loads the saved playlist file. The download goes
                // through the bound cache service, or as a DOWNLOAD intent with AUTOPLAY true when
                // unbound.
                case 11: { // download and play when done
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isRemoteFile() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodeSource.next(). PendingIntents that differ only in extras would
                            // otherwise match each other and reuse the same intent.
                            int requestCode = RequestCodeSource.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev28802.app853565.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1596053650_5f32262b07_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1596053650_5f32262b07_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1596053650_5f32262b07_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeSource.next(), loadIntent, 0));
                            // Flags are 0; a null result is reported with the
                            // unable-to-start-audio-service toast.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                trackAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Plain download without auto-play, for remote non-live items, through the bound
                // service or a DOWNLOAD intent.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isRemoteFile() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app853565.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadItem(downloadItem.uri);
                            }
                        }
                    }
                }
                break;

                // Needs the bound cache service; when it is not bound the request is ignored.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null)
                            audioCacheService.cancelDownload(downloadItem.uri);
                    }
                    break;

                case 14:
                case 15: // play
                    playTrack(position);
                    trackAnalytics = true;
                    break;

                // Pause and stop act only when the position is the service's current track on this
                // same playlist, so a menu on another row does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // On the service's current track: seek to 0 and reset its cached position. On
                // another track: only the cached position is reset, which needs the cache service.
                // The list redraws when either happened.
                case 18: { // play from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the downloaded file through the bound cache service, or with a DELETE
                // intent when unbound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlerel.dev28802.app853565.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev28802.app853565.extra.FROM_URI", downloadItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(downloadItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (trackAnalytics) {
                // analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        /**
         * Sets up the controls, list and restored state, then gets a playlist. If the manager
         * service is idle, an expandable playlist is loaded from its saved file and any other is
         * built from the resource arrays at once. If it is busy, the activity waits for its
         * broadcast. Binding the service is left to onStart.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audioplayer_1596053650_5f32262b07_activity_title);
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID lets the inflated root keep the id from its own layout, which
                // onToolbarSwatchReady looks up as R.id.music_controls.
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null)
                    stub.setVisibility(View.GONE);
            }
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null)
                prevButton.setOnClickListener(this);
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null)
                nextButton.setOnClickListener(this);
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
                shuffleButton.setOnClickListener(this);
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
                repeatButton.setOnClickListener(this);

            recyclerView = (RecyclerView)findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if (themeId == -1)
                themeId = AppInfo.getThemeId(this);

            boolean restoringTrackInfo;
            // Restoring after recreation: the info dialog counts as restoring if it was open or a
            // fetch was pending. The keys must match onSaveInstanceState, including
            // "LastBad7Html".
            if (savedInstanceState != null) {
                restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                showingTrackInfo = restoringTrackInfo;
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                if (gettingTrackInfoItem != null)
                    restoringTrackInfo = true;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                    setTrackTitle(statusText);
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            } else {
                restoringTrackInfo = false;
            }

            Intent intent = getIntent();
            // Read only on a fresh start, so recreating the activity does not restart a track.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            pendingAutoPlay = false;

            // A load or expansion already running in the manager service will broadcast its
            // result, so no second load is started; the spinner is shown if it is an expansion.
            if (!Audioplayer_1596053650_5f32262b07_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1596053650_5f32262b07_track_types,
                        R.array.Audioplayer_1596053650_5f32262b07_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // The saved file may be up to one day old (86,400,000 ms); while a track-info
                    // dialog is shown or being restored, a max age of 0 is passed.
                    startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                } else {
                    // Non-expandable playlists are built synchronously from the four resource
                    // arrays with the saved modes, then attached to the list right away.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Audioplayer_1596053650_5f32262b07/playlist_2";
                    Playlist.PlaylistExpander loaded = expander.fromResources(this,
                            R.array.Audioplayer_1596053650_5f32262b07_track_files,
                            R.array.Audioplayer_1596053650_5f32262b07_track_titles,
                            R.array.Audioplayer_1596053650_5f32262b07_track_descriptions,
                            R.array.Audioplayer_1596053650_5f32262b07_track_types);
                    loaded.creationMode = Playlist.CreationMode.AUTOMATIC;
                    loaded.shuffleMode = getShuffleMode();
                    loaded.repeatMode = getRepeatMode();
                    loaded.ownerClassName = getClass().getName();
                    playlist = loaded.build();
                    setupAdapter();
                }
            } else {
                if (savedInstanceState == null) {
                    // While the manager is busy, a recreated activity keeps the flags restored
                    // above; a fresh start recomputes them here.
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audioplayer_1596053650_5f32262b07_track_types,
                            R.array.Audioplayer_1596053650_5f32262b07_track_files);
                }
                if (Audioplayer_1596053650_5f32262b07_PlaylistManager.isExpanding(this))
                    startRefreshSpinner();
            }

            // Volume keys adjust the music stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
            // Rotation at creation is kept in lastRotation.
            Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null)
                lastRotation = defaultDisplay.getRotation();
            // -1 asks applyToolbarColors for theme-derived tints until onToolbarSwatchReady passes
            // a swatch colour.
            applyToolbarColors(-1);
        }

        /**
         * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time
         * it is shown; OK and cancel clear showingTrackInfo. The wait dialog is an indeterminate
         * progress dialog. Its cancel stops a running fetch and removes the dialog, so the next
         * showDialog builds a new one.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog;
            switch (id)
            {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_TRACKINFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // After loadTrackInfo has run, trackInfoTask is null, so a cancel that
                        // arrives that late does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACKINFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
            return dialog;
        }

        /**
         * The share action is pinned to the bar with its icon, or removed when showShareAction is
         * false. The refresh item stays only when needRefreshAction is set, and a spinner
         * requested earlier starts now that the item exists.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (showShareAction) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else
                menu.removeItem(R.id.share);
            if (needRefreshAction) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady)
                    startRefreshSpinner();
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

        /**
         * Cancels a running fetch and stops the blinker so no later tick touches the finished
         * activity. audioService is dropped here, not in onStop.
         */
        @Override
        public void onDestroy() {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            gettingTrackInfoItem = null;
            audioService = null;
            blinker.stop();
            super.onDestroy();
        }

        /**
         * Shuffle items apply the mode but are not marked consumed, so the base class also
         * receives them. Repeat items need a playlist. Refresh saves the scroll position before
         * expanding, and setupAdapter restores it when the expanded playlist arrives.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean consumed = false;
            switch (item.getItemId()) {
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        consumed = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        consumed = true;
                    }

                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        consumed = true;
                    }
                    break;
                case R.id.refresh:
                    saveScrollPosition();
                    expandPlaylist();
                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case R.id.goto_current_track:
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        if (layoutManager != null)
                            layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    consumed = true;
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    consumed = true;
                    break;
                // Share text, in order of preference. First comes the service's now-playing text,
                // unless it reads "no track", wrapped in listening_to plus the uri for web links.
                // Next is formatNowPlaying of the local current item, and last the app name. For
                // example, a web-link item with text "News" gives the listening_to text, a space
                // and its uri.
                case R.id.share: {
                    String nowPlaying = "";
                    boolean serviceHasTrack = audioService != null && audioService.hasTrack();
                    if (serviceHasTrack) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, nowPlayingText);
                        AudioItem playItem = audioService.getCurrentItem();
                        if (playItem != null && playItem.isWebLink())
                            nowPlaying += (nowPlaying.length() > 0 ? " " : "") + playItem.uri;
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playItem = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(playItem);
                    }

                    if (nowPlaying.length() == 0) {
                        String caption = AppInfo.getAppName(this, themeId);
                        nowPlaying = getString(R.string.listening_to, caption);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);

                    consumed = true;
                    break;
                }
                default:
                    break;
            }

            if (!consumed)
                return super.onOptionsItemSelected(item);
            else
                return true;
        }

        /**
         * Saves the scroll position each time the activity leaves the foreground.
         */
        @Override
        public void onPause() {
            super.onPause();
            saveScrollPosition();
            retainingInstance = false;
        }

        /**
         * For the info dialog, each section (artist, album, year, stream info, description) shows
         * its heading, divider and text only when its string is non-empty; otherwise all three are
         * hidden. An empty title shows the no-title text. For the wait dialog it starts the fetch:
         * remote metadata for new live streams, asset metadata for asset items, stream metadata
         * otherwise.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            switch (id)
            {
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title.setText(trackInfoTitle);
                        else
                            title.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_WAIT_TRACKINFO: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream that returned no metadata last time goes straight to the
                    // dialog with empty data, without a network fetch.
                    if (item.type.isLiveStream()) {
                        // live streams: try to read the stream metadata unless it failed before
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            MetadataTaskBase.Listener streamListener = new MetadataTaskBase.Listener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    // The failing uri is recorded before the dialog is filled, so
                                    // the next info request for the same stream skips the fetch.
                                    if (metadata == null || metadata == StreamMetadata.empty())
                                        lastBadHtml = item.uri;
                                    loadTrackInfo(item, metadata);
                                }
                            };
                            RemoteMetadataTask task = new RemoteMetadataTask(streamListener);
                            trackInfoTask = task;
                            // The fetch runs in the task; its listener calls loadTrackInfo, which
                            // moves back to the main thread through the handler.
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        loadTrackInfo(item, StreamMetadata.empty());
                        break;
                    }
                    gettingTrackInfoItem = item;
                    MetadataTaskBase.Listener metadataListener = new MetadataTaskBase.Listener() {
                        @Override
                        public void onMetadataLoaded(StreamMetadata metadata) {
                            loadTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened from the playlist's asset folder: folder "tracks" and uri
                    // "a.mp3" give "tracks/a.mp3", and a null or empty folder uses the uri as is.
                    // If opening fails, the dialog is shown with empty metadata through the
                    // handler.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                        }
                        break;
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    // With no item to fetch, the wait dialog is removed through the handler, after
                    // this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACKINFO);
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
            }
        }

        /**
         * Checks the submenu items that match the current modes, using the same saved-first lookup
         * as the buttons.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu shuffleMenu = shuffleItem.getSubMenu();
                if (shuffleMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    MenuItem shuffleChildItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (shuffleChildItem != null)
                        shuffleChildItem.setChecked(true);
                }
            }
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu repeatMenu = repeatItem.getSubMenu();
                if (repeatMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int resId;
                    switch (repeatMode) {
                        default:
                        case OFF:
                            resId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem repeatChildItem = repeatMenu.findItem(resId);
                    if (repeatChildItem != null)
                        repeatChildItem.setChecked(true);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        /**
         * Request codes 1 to 3 are the menu groups passed by requestSetAsSound. The sound is set
         * for pendingItemIndex only when the first result is a grant. The pending values are
         * cleared for every code, including ones passed to the base class.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }

        /**
         * Acts only for expandable playlists. Status EXPANDED re-runs the expansion, SAVED reloads
         * the saved file with the one-day age limit, and other statuses do nothing.
         */
        @Override
        protected void onRestart() {
            super.onRestart();
            if (playlistExpandable) {
                AdHelper.onActivityRestart();
                PlaylistStatus status = Audioplayer_1596053650_5f32262b07_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    return;
                }
                if (status == PlaylistStatus.SAVED)
                    startPlaylistLoad(86400000L);
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle state) {
            super.onRestoreInstanceState(state);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * The dialog's scroll offset is read from the open view at save time; the other values are
         * already held in fields. Every key written here is read back in onCreate.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (gettingTrackInfoItem != null)
                outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
        }

        /**
         * Reads the player type and binds the audio service with a START intent unless a binding
         * exists or is under way. It registers the three receivers, then refreshes the controls
         * with whatever service reference is held; onServiceConnected refreshes again once bound.
         */
        @Override
        public void onStart() {
            super.onStart();
            playerType = PodcastPreferences.getPlayerType(this);

            // BIND_AUTO_CREATE creates the service if it is not running.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent(
                        "com.ixlerel.dev28802.app853565.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
            if (audioServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
            if (playlistManagerReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
            refreshPlaybackUi();
        }

        /**
         * Saves an expandable playlist unless the manager service is already saving or expanding,
         * cancels cacheTask, unbinds when bound or still binding, and unregisters the receivers.
         * It also drops cached views so they are found again. Clearing serviceBinding lets the
         * next onStart bind again.
         */
        @Override
        public void onStop() {
            super.onStop();
            if (playlistExpandable && !Audioplayer_1596053650_5f32262b07_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
            if (serviceBound || serviceBinding) {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBinding = false;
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
            trackTitleView = null;
            seekBar = null;
            stopRefreshSpinner();
        }

        /**
         * -1 means no toolbar colour, and the control strip keeps its background then; the title
         * colour, -1 or not, goes to applyToolbarColors.
         */
        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
            if (toolbarColor != -1) {
                this.toolbarColor = toolbarColor;
                LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
                if (layout != null)
                    layout.setBackgroundColor(this.toolbarColor);
            }
            applyToolbarColors(titleColor);
        }

        @Override
        protected void onUserLeaveHint() { }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
         * Registered in onStart for the set-ringtone service's success and error broadcasts.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"com.ixlerel.dev28802.app853565.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.ixlerel.dev28802.app853565.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist
         * with the saved modes, pass it to the service through setPlaylistFromManager, and rebuild
         * the list and icons. LOADED also saves it, refreshes the controls and restarts the pause
         * blink; EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR stops the
         * spinner for ERROR_EXPANDING.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    boolean playOnLoad = true;
                    // Reads as "service missing, or service holding a playlist that is not this
                    // one". A service with no playlist, or with this playlist, allows the
                    // hand-over below. playOnLoad is computed before playlist is replaced, so the
                    // comparison uses the previous local playlist.
                    if (audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))
                        playOnLoad = false;

                    // Modes come from preferences and override whatever the loaded file holds.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist loadedPlaylist = Audioplayer_1596053650_5f32262b07_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // setPlaylistFromManager runs before setupAdapter, so the adapter gets a
                        // playlist whose current index already follows the service.
                        setPlaylistFromManager(playlist);
                        setupAdapter();

                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());

                        savePlaylist();

                        // Hands the playlist to the service without starting playback.
                        if (playOnLoad) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }

                        refreshPlaybackUi();

                        // Start the blinker if we're still paused
                        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlink();
                    }
                } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playOnLoad = true;
                    if (audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))
                        playOnLoad = false;

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist loadedPlaylist = Audioplayer_1596053650_5f32262b07_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        setPlaylistFromManager(playlist);
                        setupAdapter();

                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());

                        if (playOnLoad) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }
                    }
                    // Stops the spinner whether or not a playlist came back.
                    stopRefreshSpinner();
                } else if (!"com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.ixlerel.dev28802.app853565.Audioplayer_1596053650_5f32262b07.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra is an enum name, and valueOf throws
                    // IllegalArgumentException on any other text; only ERROR_EXPANDING has an
                    // effect.
                    String status = intent.getStringExtra("com.ixlerel.dev28802.app853565.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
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
         * Reacts to service broadcasts only while the service plays this playlist. State changes
         * update title, buttons, seek bar and blink, then redraw the list. Position changes move
         * the seek bar, text changes update the title, and errors put the message in the title.
         * TRACK_CHANGED passes the filter, but no branch acts on it.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!isPlayingCurrentPlaylist())
                    return;
                if ("com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev28802.app853565.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing counts as playing for the buttons and resets the bar and label
                        // to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            resetBlink();
                            // Stopping clears a real title but leaves "no track" in place.
                            if (statusText != null && !statusText.equals(Audioplayer_1596053650_5f32262b07.this.getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing runs a full refresh, which also restarts progress polling.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // start blinker
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.ixlerel.dev28802.app853565.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.NOW_PLAYING_TEXT");
                    // An empty text means no track. While the service is stopped, a new text is
                    // blanked unless the title already reads "no track", matching the Stopped
                    // branch above.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.ixlerel.dev28802.app853565.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlerel.dev28802.app853565.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        Audioplayer_1596053650_5f32262b07.this.setTrackTitle(errorMessage);
                }
            }
        }

        /**
         * Runs in the background and reconciles the cache service's records for this playlist with
         * the files on disk and with the service's playback. It returns true when a record
         * changed, so onPostExecute redraws the list. owner must be set before execute, and both
         * loops stop early when the task is cancelled.
         */
        final class CacheSyncTask extends AsyncTask {
            Audioplayer_1596053650_5f32262b07 owner;

            @Override
            protected void onCancelled() {
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                boolean result = false;
                // Without both a playlist and the bound cache service nothing is checked, and the
                // result stays false.
                if (owner.playlist != null && owner.audioCacheService != null) {
                    // With caching disabled every cache file counts as missing in the checks
                    // below.
                    boolean cacheEnabled = CachePrefs.isCacheEnabled();
                    boolean restoreQueued = CachePrefs.isAutoDownloadEnabled();

                    if (owner.audioService != null) {
                        boolean playingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                        // An empty item is compared when the service plays another playlist;
                        // playingCurrent then decides both checks below anyway.
                        AudioItem currentItem = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                        int playlistSize = owner.playlist.size();
                        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                            AudioItem iterateItem = owner.playlist.getItem(i);
                            if (iterateItem == null)
                                continue;

                            String url = iterateItem.uri;
                            boolean isCurrentItem = iterateItem.isSameAs(currentItem);

                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A record marked cached whose file is missing, or whose file
                                // counts as missing because caching is off, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live items are
                                // requested again.
                                if (restoreQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (iterateItem.isRemoteFile() && !iterateItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(iterateItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service; in any other service state it is left unchanged.
                            if (playingCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(url, newState);
                                result = true;
                            }
                        }
                    } else {
                        // Without the audio service only cached flags and downloaded states are
                        // fixed; playback states are not touched.
                        int playlistSize = owner.playlist.size();
                        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                            AudioItem iterateItem = owner.playlist.getItem(i);
                            if (iterateItem == null)
                                continue;

                            String url = iterateItem.uri;

                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName);
                                    if (cacheFileExists)
                                        continue;
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean cacheFileExists = cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // A cancelled task skips the redraw, and so does a result of false.
                Boolean changed = (Boolean)result;
                if (!isCancelled() && changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

        }

}
