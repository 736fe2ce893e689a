package com.ixlerel.dev28802.app853565;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist that a screen hands over, with MediaPlayer. The screens
 * bind to it for its state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it
 * reports through local broadcasts. All state is touched on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.ixlerel.dev28802.app853565.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixlerel.dev28802.app853565.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixlerel.dev28802.app853565.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.ixlerel.dev28802.app853565.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.ixlerel.dev28802.app853565.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev28802.app853565.extra.TRACK_INDEX";

	private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev28802.app853565.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev28802.app853565.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.ixlerel.dev28802.app853565.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev28802.app853565.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev28802.app853565.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE";

	/**
	 * Milliseconds between POSITION_CHANGED broadcasts while playing.
	 */
	private static final int POSITION_INTERVAL = 1000;

	// Set and cleared on the main thread, read by the managers' worker threads.
	private static volatile AudioService instance;

	/**
	 * Sources that failed to play since a screen last reset it.
	 */
	int errorCount;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state != PlaybackState.Playing || player == null) return;
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
			broadcaster.sendBroadcast(intent);
			handler.postDelayed(this, POSITION_INTERVAL);
		}
	};

	/**
	 * A manager read a saved playlist (worker thread). When the service plays the same list, it
	 * takes the fresh instance, kept on the item it plays, so the screen and the service go on
	 * sharing one object.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		adopt(loaded, false);
	}

	/**
	 * A manager expanded a playlist (worker thread). When the service plays an earlier version of
	 * that list (the same id), it takes the expanded instance, kept on the item it plays.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		adopt(expanded, true);
	}

	private static void adopt(final Playlist fresh, final boolean byId) {
		final AudioService service = instance;
		if (service == null || fresh == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				Playlist current = service.playlist;
				if (current == null || current == fresh) return;
				if (byId ? fresh.id == null || !fresh.id.equals(current.id) : !current.isSamePlaylist(fresh)) return;
				if (service.currentItem != null) {
					int index = fresh.indexOfUri(service.currentItem.uri);
					if (fresh.isValidIndex(index)) fresh.setCurrentIndex(index);
				}
				fresh.playerState = service.state;
				service.playlist = fresh;
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			AudioItem item = playlist != null ? playlist.previous() : null;
			if (item != null) startItem(item);
		} else if (ACTION_NEXT.equals(action)) {
			AudioItem item = playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : null;
			if (item != null) startItem(item);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the item at index; an invalid index starts the play order from its beginning. The
	 * paused current item resumes, the playing one goes on.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) return;
		if (!playlist.isValidIndex(index)) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (player != null && AudioItem.same(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startItem(item);
	}

	private void pause() {
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * Opens the item in a new player: assets from the playlist's asset folder, everything else by
	 * its URL. Playback starts once the player is prepared.
	 */
	private void startItem(AudioItem item) {
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		currentItem = item;
		broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcaster.sendBroadcast(textIntent);
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.assetFolder : null;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) return;
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The end of a track: ONE_TRACK plays it again, ALL_TRACKS goes on and wraps, OFF goes on and
	 * stops after the last item of the play order.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		Playlist.RepeatMode mode = getRepeatMode();
		if (mode == Playlist.RepeatMode.ONE_TRACK) {
			mp.seekTo(0);
			mp.start();
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		} else {
			// The playlist wraps by itself when repeating all, and gives null at the end otherwise.
			AudioItem item = playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : null;
			if (item != null) {
				startItem(item);
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) fail();
		return true;
	}

	/**
	 * The source could not be played: the player is dropped, the state goes to Stopped and the
	 * message follows, so the screens end up showing it as the title.
	 */
	private void fail() {
		errorCount++;
		String text = getNowPlayingText();
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, text));
		broadcaster.sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		broadcaster.sendBroadcast(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The screens switch resuming after an interruption off whenever they hand over a list or act
	 * on a track. This service never resumes by itself, so there is nothing to switch.
	 */
	public void setAutoResume(boolean autoResume) {
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Position in ms, -1 when no track is loaded.
	 */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, -1 when no track is loaded.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * A prepared track is in the player, so position and duration mean something.
	 */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	/**
	 * The current item's title, or its uri when it has none; the no_track text without an item.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) return getString(R.string.no_track);
		String title = currentItem.title;
		return title != null && title.length() > 0 ? title : currentItem.uri;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Playing from the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
	}
}
