package com.ixlerel.dev28802.app853565;

import static com.ixlerel.dev28802.app853565.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as the three screens drive it: the real screen bound to the real AudioService, with
 * ShadowMediaPlayer standing in for the device's player (every source plays for DURATION ms).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String HOST = "http://127.0.0.1:8089";
	private static final int DURATION = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		TestHost.resetLocalBroadcasts();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		controller = TestHost.bindAudioService();
		service = controller.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		controller.destroy();
	}

	@Test
	public void tappingARowPlaysIt() {
		Audioplayer_1596049120_222cee85e4 screen = open(Audioplayer_1596049120_222cee85e4.class);

		tapRow(screen, 1);

		assertTrue(service.isPlaying());
		assertEquals("High Tone", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());
		assertEquals("0:03", text(screen, R.id.time_total));
		advance(2000);
		// (each redraw of the screen moves Robolectric's clock on by a frame)
		assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2100);
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void controlsActThroughTheService() throws Exception {
		Audioplayer_1596053635_88bb8fad1f screen = openExpanding(Audioplayer_1596053635_88bb8fad1f.class);
		Playlist playlist = service.getPlaylist();

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("High Tone", text(screen, R.id.track_title));

		advance(1000);
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		int pausedAt = service.getCurrentPosition();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		advance(500);
		int shown = time.getVisibility();
		advance(500);
		assertNotEquals(shown, time.getVisibility());

		// play resumes the paused track where it was
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= pausedAt && service.getCurrentPosition() < pausedAt + 100);

		click(screen, R.id.next);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Downloaded Tone", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("High Tone", text(screen, R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(seekBar.getProgress(), service.getCurrentPosition());

		shadowOf(screen).clickMenuItem(R.id.stop);
		runStartedServices();
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void theEndOfATrackMovesOnByRepeatModeAndShuffleOrder() throws Exception {
		Audioplayer_1596053650_5f32262b07 screen = openExpanding(Audioplayer_1596053650_5f32262b07.class);
		Playlist playlist = service.getPlaylist();

		// ONE_TRACK plays the track again
		click(screen, R.id.indicator_repeat);
		tapRow(screen, 0);
		advance(DURATION + 10);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.getCurrentPosition() < 100);

		// ALL_TRACKS goes through the shuffle order and wraps
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		List<AudioItem> order = playOrderAfterCurrent(playlist);
		for (AudioItem expected : order) {
			advance(DURATION + 10);
			assertSame(expected, service.getCurrentItem());
		}
		assertSame(playlist.getItem(0), service.getCurrentItem());

		// OFF goes on in the same order and stops after its last track
		click(screen, R.id.indicator_repeat);
		for (AudioItem expected : order) {
			advance(DURATION + 10);
			if (service.isStopped()) break;
			assertSame(expected, service.getCurrentItem());
		}
		assertTrue(service.isStopped());
		assertSame(playlist.getCurrentItem(), service.getCurrentItem());
		assertNull(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aSourceThatFailsReachesTheTitle() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "/stream"), broken);
		Audioplayer_1596049120_222cee85e4 screen = open(Audioplayer_1596049120_222cee85e4.class);

		tapRow(screen, 3);
		advance(100);

		assertTrue(service.isStopped());
		assertEquals(1, service.errorCount);
		assertEquals("Unable to play Local Radio", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/**
	 * A manager that reads the list the service plays hands the fresh instance over from its worker
	 * thread; the service keeps playing the same item. Another list is left alone.
	 */
	@Test
	public void aLoadedCopyOfThePlayingListIsTakenOver() throws Exception {
		Playlist playing = s1Playlist();
		service.setPlaylist(playing);
		controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.ixlerel.dev28802.app853565.extra.TRACK_INDEX", 2))
				.startCommand(0, 1);
		idle();
		new Playlist.PlaylistLoader(s1Playlist()).save(app, "copy.json");

		Robolectric.buildService(Audioplayer_1596049120_222cee85e4_PlaylistManager.class,
				Audioplayer_1596049120_222cee85e4_PlaylistManager.createLoadIntent(app, "copy.json")).create().startCommand(0, 1);
		idle();

		Playlist loaded = service.getPlaylist();
		assertNotSame(playing, loaded);
		assertSame(loaded, Audioplayer_1596049120_222cee85e4_PlaylistManager.getCurrentPlaylist());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
		assertTrue(service.isPlaying());

		Playlist other = new Playlist.PlaylistExpander(app).fromResources(app,
				R.array.Audioplayer_1596053635_88bb8fad1f_track_files, R.array.Audioplayer_1596053635_88bb8fad1f_track_titles,
				R.array.Audioplayer_1596053635_88bb8fad1f_track_descriptions, R.array.Audioplayer_1596053635_88bb8fad1f_track_types).build();
		AudioService.onPlaylistLoaded(other);
		idle();
		assertSame(loaded, service.getPlaylist());

		// without a running service the hook does nothing
		controller.destroy();
		AudioService.onPlaylistLoaded(playing);
		idle();
		assertSame(loaded, service.getPlaylist());
	}

	// ---- helpers ----

	private Playlist s1Playlist() {
		return new Playlist.PlaylistExpander(app).fromResources(app,
				R.array.Audioplayer_1596049120_222cee85e4_track_files, R.array.Audioplayer_1596049120_222cee85e4_track_titles,
				R.array.Audioplayer_1596049120_222cee85e4_track_descriptions, R.array.Audioplayer_1596049120_222cee85e4_track_types).build();
	}

	private <T extends Activity> T open(Class<T> screenClass) {
		ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
		screens.add(screen);
		runStartedServices();
		return screen.get();
	}

	/** Opens a screen whose list is expanded by its manager, with the remote playlist served here. */
	private <T extends Activity> T openExpanding(Class<T> screenClass) throws Exception {
		HttpServer server = TestHost.bind();
		server.createContext("/list.m3u", exchange -> TestHost.send(exchange, 200, null,
				"#EXTM3U\n#EXTINF:3,Server Tone\naudio/tone4.wav\n".getBytes(StandardCharsets.UTF_8)));
		server.start();
		try {
			T screen = open(screenClass);
			assertEquals(4, service.getPlaylist().size());
			return screen;
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Does what Android does with the intents the app started: AudioService gets them through
	 * onStartCommand, the playlist managers run them on their worker threads.
	 */
	private void runStartedServices() {
		idle();
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			String name = next.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				controller.withIntent(next).startCommand(0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				TestHost.startService(next);
			}
			idle();
		}
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		runStartedServices();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	private void tapRow(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		runStartedServices();
	}

	/** A finger put down on the seek bar at that fraction of its width and lifted. */
	private void drag(SeekBar seekBar, float fraction) {
		float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
		float y = seekBar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
		seekBar.dispatchTouchEvent(down);
		seekBar.dispatchTouchEvent(up);
		runStartedServices();
	}

	/** The items the playlist's own play order gives after the current one, once round. */
	private static List<AudioItem> playOrderAfterCurrent(Playlist playlist) {
		int start = playlist.getCurrentIndex();
		List<AudioItem> order = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			order.add(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		playlist.setCurrentIndex(start);
		return order;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
