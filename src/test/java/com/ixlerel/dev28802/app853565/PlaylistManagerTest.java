/*
 * Drives the three playlist manager IntentServices through LOAD, EXPAND, SAVE and CANCEL, checking
 * both the broadcasts each sends and the status each leaves behind, and also covers the two
 * screens that start them. A local HttpServer serves /list.m3u with a body and status code the
 * tests can change, and two latches let a test see the request arrive and hold the reply back.
 * Each run clears the recorded broadcasts, starts the service and idles until its worker is done,
 * so received holds only that run's broadcasts. Method references to each manager's static
 * playlist getter and setter let the same helpers serve all three managers.
 */
package com.ixlerel.dev28802.app853565;

import static com.ixlerel.dev28802.app853565.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers started with their intents, and the screens that load or expand
 * their playlists through them, against a local server holding the playlist to expand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The screen names; action prefixes, saved file names and array resource names are all built
	 * from them.
	 */
	private static final String S1 = "Audioplayer_1596049120_222cee85e4";
	private static final String S2 = "Audioplayer_1596053635_88bb8fad1f";
	private static final String S3 = "Audioplayer_1596053650_5f32262b07";
	/**
	 * Prefix shared by every extra key the managers read and broadcast.
	 */
	private static final String EXTRA = "com.ixlerel.dev28802.app853565.PlaylistManager.extra.";
	/**
	 * Relative entries in the served lists are expected back resolved against this base, e.g.
	 * /audio/tone3.wav becomes HOST + /audio/tone3.wav.
	 */
	private static final String HOST = "http://127.0.0.1:8089";
	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000, used as the maximum age for LOAD.
	 */
	private static final long DAY = 86400000L;

	/**
	 * One entry has length 2 and a rooted relative path, the other length -1 and an absolute URL;
	 * the expectations turn them into FILE and STREAM items.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:2,Server Tone\n/audio/tone3.wav\n#EXTINF:-1,Server Radio\n" + HOST + "/stream\n";
	/**
	 * The same two tracks in PLS form; File1 has no leading slash, yet it is expected back as HOST
	 * + /audio/tone4.wav.
	 */
	private static final String PLS = "[playlist]\nFile1=audio/tone4.wav\nTitle1=Server Tone\nLength1=2\nFile2=" + HOST + "/stream\nTitle2=Server Radio\nLength2=-1\nNumberOfEntries=2\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread replaces
	 * them.
	 */
	private volatile String listBody = M3U;
	private volatile int listCode = 200;
	/**
	 * Counted down as soon as a request for the list arrives, before the reply is held.
	 */
	private volatile CountDownLatch listRequested = new CountDownLatch(1);
	/**
	 * Starts at zero so replies go out at once; a test swaps in a latch of one to hold the reply
	 * until it opens it.
	 */
	private volatile CountDownLatch listGate = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		TestHost.resetLocalBroadcasts();
		server = TestHost.bind();
		server.createContext("/list.m3u", exchange -> {
			listRequested.countDown();
			try {
				// The wait ends after 20 seconds at most, so a gate that is never opened cannot
				// keep the handler waiting without limit.
				listGate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			TestHost.send(exchange, listCode, null, listBody.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Opening the gate first releases any handler still waiting, so the server can stop.
		listGate.countDown();
		server.stop(0);
	}

	// ---- the three managers: LOAD, EXPAND (+ save), SAVE, CANCEL, readStatus ----

	@Test
	public void manager1() throws Exception {
		// This screen's template has nothing to expand, so its four entries come back unchanged.
		cycle(S1, Audioplayer_1596049120_222cee85e4_PlaylistManager.class,
				Audioplayer_1596049120_222cee85e4_PlaylistManager::readStatus,
				Audioplayer_1596049120_222cee85e4_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596049120_222cee85e4_PlaylistManager::setCurrentPlaylist,
				// nothing to expand: the entries as they are
				"ASSET tone1.wav", "ASSET tone2.wav", "FILE " + HOST + "/audio/tone3.wav", "STREAM " + HOST + "/stream");
	}

	@Test
	public void manager2ExpandsM3u() throws Exception {
		cycle(S2, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class,
				Audioplayer_1596053635_88bb8fad1f_PlaylistManager::readStatus,
				Audioplayer_1596053635_88bb8fad1f_PlaylistManager::getSharedPlaylist,
				Audioplayer_1596053635_88bb8fad1f_PlaylistManager::setSharedPlaylist,
				"ASSET tone2.wav", "FILE " + HOST + "/audio/tone3.wav", "STREAM " + HOST + "/stream",
				// the playlist entry becomes its tracks: a relative entry and a -1 length (live)
				"FILE " + HOST + "/audio/tone3.wav", "STREAM " + HOST + "/stream");
	}

	@Test
	public void manager3ExpandsPls() throws Exception {
		listBody = PLS;
		cycle(S3, Audioplayer_1596053650_5f32262b07_PlaylistManager.class,
				Audioplayer_1596053650_5f32262b07_PlaylistManager::readStatus,
				Audioplayer_1596053650_5f32262b07_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1596053650_5f32262b07_PlaylistManager::setCurrentPlaylist,
				"ASSET tone1.wav", "FILE " + HOST + "/audio/tone3.wav", "STREAM " + HOST + "/stream",
				"FILE " + HOST + "/audio/tone4.wav", "STREAM " + HOST + "/stream");
	}

	/**
	 * Walks one manager through LOAD, EXPAND with save, SAVE, LOAD, stale LOAD and CANCEL in that
	 * order; each step relies on the file or status the step before it left.
	 */
	private void cycle(String screen, Class<? extends IntentService> manager, Function<ContextWrapper, PlaylistStatus> readStatus,
			Supplier<Playlist> shared, Consumer<Playlist> setShared, String... expected) throws Exception {
		String prefix = "com.ixlerel.dev28802.app853565." + screen + ".PlaylistManager.";
		listen(prefix);
		String file = screen + "_playlist.json";

		// LOAD without a file
		run(load(prefix, manager, file, DAY));
		// No file exists yet, so LOAD reports NOT_FOUND in both the stored status and the
		// broadcast.
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus.apply(app));
		assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND");

		// EXPAND the screen's template playlist, saving after expanding
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		// This path is the PLAYLIST_ID the expansion broadcast reports.
		template.path = screen + "/playlist_1";
		setShared.accept(template.build());
		Intent expand = expandIntent(prefix, manager, screen);
		expand.putExtra(EXTRA + "FILENAME", file);
		// With this flag one run sends two broadcasts, expanded and then saved, in that order.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		run(expand);
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
		assertEquals(screen + "/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
		Playlist expanded = shared.get();
		assertEquals(Arrays.asList(expected), describe(expanded));
		assertTrue(app.getFileStreamPath(file).exists());

		// SAVE the shared playlist as changed since (modes, order, current track)
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.shuffle();
		expanded.setCurrentIndex(2);
		received.clear();
		Intent save = intent(prefix + "action.SAVE", manager);
		save.putExtra(EXTRA + "FILENAME", file);
		run(save);
		assertBroadcast(prefix + "broadcast.PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));

		// LOAD of the saved file: FRESH, and the same playlist comes back
		setShared.accept(null);
		run(load(prefix, manager, file, DAY));
		assertBroadcast(prefix + "broadcast.PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
		Playlist loaded = shared.get();
		// Content, both modes and the described items are compared, not identity, since a new
		// object is read from the file.
		assertTrue(loaded.contentEquals((Object) expanded));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(describe(expanded), describe(loaded));

		// past the maximum age: STALE
		File saved = app.getFileStreamPath(file);
		// The file is now two days old, which exceeds the one-day maximum age, so LOAD must answer
		// STALE.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * DAY));
		run(load(prefix, manager, file, DAY));
		assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", "STALE");
		assertEquals(PlaylistStatus.STALE, readStatus.apply(app));

		// CANCEL: a later LOAD on that instance is reported as cancelled
		received.clear();
		// CANCEL is started with id 1 and LOAD with id 2 on the same instance; idling runs both,
		// and the LOAD must report it was cancelled.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent(prefix + "action.CANCEL", manager)).create();
		controller.startCommand(0, 1);
		controller.withIntent(load(prefix, manager, file, 0)).startCommand(0, 2);
		idle();
		assertBroadcast(prefix + "broadcast.ERROR", "CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
	}

	// ---- rules the expansion rests on ----

	@Test
	public void cancelWhileExpandingDropsTheExpandedPlaylist() throws Exception {
		String prefix = "com.ixlerel.dev28802.app853565." + S2 + ".PlaylistManager.";
		listen(prefix);
		// Holds the server's reply so the worker stays blocked inside the fetch while CANCEL is
		// delivered.
		listGate = new CountDownLatch(1);
		Playlist template = new Playlist.PlaylistExpander(S2 + "/playlist_1", S2).build();
		Audioplayer_1596053635_88bb8fad1f_PlaylistManager.setSharedPlaylist(template);
		Class<Audioplayer_1596053635_88bb8fad1f_PlaylistManager> manager = Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class;
		ServiceController<Audioplayer_1596053635_88bb8fad1f_PlaylistManager> controller =
				Robolectric.buildService(manager, expandIntent(prefix, manager, S2)).create();
		controller.startCommand(0, 1);
		// the worker thread is fetching the playlist entry: cancel from the main thread
		assertTrue(listRequested.await(20, TimeUnit.SECONDS));
		controller.withIntent(intent(prefix + "action.CANCEL", manager)).startCommand(0, 2);
		// The gate is opened only after CANCEL has been handed to the service, so the fetch
		// finishes with the cancel already in place.
		listGate.countDown();
		idle();
		assertBroadcast(prefix + "broadcast.ERROR", "CANCELLED_EXPANDING");
		// The expansion result is dropped: the template object itself is still the shared
		// playlist.
		assertSame(template, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.getSharedPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.readStatus(app));
	}

	/** The modes the screen gave its list hold for the list expanded anew: shuffled play order or list order. */
	@Test
	public void expandingAnewKeepsTheShuffleAndRepeatModesOfTheList() throws Exception {
		expandWithModes(S2, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class,
				Audioplayer_1596053635_88bb8fad1f_PlaylistManager::getSharedPlaylist, Audioplayer_1596053635_88bb8fad1f_PlaylistManager::setSharedPlaylist);
		expandWithModes(S3, Audioplayer_1596053650_5f32262b07_PlaylistManager.class,
				Audioplayer_1596053650_5f32262b07_PlaylistManager::getCurrentPlaylist, Audioplayer_1596053650_5f32262b07_PlaylistManager::setCurrentPlaylist);
	}

	private void expandWithModes(String screen, Class<? extends IntentService> manager, Supplier<Playlist> shared, Consumer<Playlist> setShared) {
		for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
			// Collections.shuffle, seeded: this seed does not leave five tracks in list order
			ReflectionHelpers.setStaticField(Collections.class, "r", new Random(1));
			Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(screen + "/playlist_1", screen);
			template.shuffleMode = mode;
			template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setShared.accept(template.build());
			run(expandIntent("com.ixlerel.dev28802.app853565." + screen + ".PlaylistManager.", manager, screen));
			Playlist expanded = shared.get();
			assertEquals(5, expanded.size());
			List<AudioItem> listOrder = new ArrayList<>();
			List<AudioItem> playOrder = new ArrayList<>();
			// Calling next size() times gives the play order, one round through the five tracks.
			for (int i = 0; i < expanded.size(); i++) {
				listOrder.add(expanded.getItem(i));
				playOrder.add(expanded.next(Playlist.AdvanceReason.MANUAL));
			}
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			// Both orders must hold the same tracks, and must match item for item exactly when the
			// mode is SEQUENTIAL.
			assertEquals(new HashSet<>(listOrder), new HashSet<>(playOrder));
			assertEquals(mode == Playlist.ShuffleMode.SEQUENTIAL, listOrder.equals(playOrder));
		}
	}

	@Test
	public void playlistThatCannotBeFetchedFailsTheExpansion() throws Exception {
		// A 404 makes the fetch of the playlist entry fail.
		listCode = 404;
		String prefix = "com.ixlerel.dev28802.app853565." + S3 + ".PlaylistManager.";
		listen(prefix);
		Playlist template = new Playlist.PlaylistExpander(S3 + "/playlist_1", S3).build();
		Audioplayer_1596053650_5f32262b07_PlaylistManager.setCurrentPlaylist(template);
		run(expandIntent(prefix, Audioplayer_1596053650_5f32262b07_PlaylistManager.class, S3));
		assertBroadcast(prefix + "broadcast.ERROR", "ERROR_EXPANDING");
		assertEquals(S3 + "/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// On failure the shared playlist is still the template object, not a partly expanded one.
		assertSame(template, Audioplayer_1596053650_5f32262b07_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1596053650_5f32262b07_PlaylistManager.readStatus(app));
	}

	@Test
	public void truncatedOrForeignFileFailsTheLoad() throws Exception {
		// All three prefixes are recorded, since loadFails below checks broadcasts of each
		// manager.
		for (String screen : Arrays.asList(S1, S2, S3)) listen("com.ixlerel.dev28802.app853565." + screen + ".PlaylistManager.");
		String prefix = "com.ixlerel.dev28802.app853565." + S1 + ".PlaylistManager.";
		String file = S1 + "_playlist.json";
		// A playlist built from this screen's arrays is saved first, so there is a valid file to
		// cut short.
		Audioplayer_1596049120_222cee85e4_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(S1 + "/playlist_1", S1)
				.fromResources(app, R.array.Audioplayer_1596049120_222cee85e4_track_files, R.array.Audioplayer_1596049120_222cee85e4_track_titles,
						R.array.Audioplayer_1596049120_222cee85e4_track_descriptions, R.array.Audioplayer_1596049120_222cee85e4_track_types).build());
		Intent save = intent(prefix + "action.SAVE", Audioplayer_1596049120_222cee85e4_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", file);
		run(save);
		RandomAccessFile saved = new RandomAccessFile(app.getFileStreamPath(file), "rw");
		// Cutting the file to half its length leaves it ending in the middle of its content.
		saved.setLength(saved.length() / 2);
		saved.close();
		loadFails(S1, Audioplayer_1596049120_222cee85e4_PlaylistManager.class, Audioplayer_1596049120_222cee85e4_PlaylistManager::readStatus, file);

		// a file with no playlist header at all
		Files.write(app.getFileStreamPath("foreign.dat").toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
		// The same foreign file is offered to each of the three managers, and each must fail with
		// ERROR_LOADING.
		loadFails(S1, Audioplayer_1596049120_222cee85e4_PlaylistManager.class, Audioplayer_1596049120_222cee85e4_PlaylistManager::readStatus, "foreign.dat");
		loadFails(S2, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class, Audioplayer_1596053635_88bb8fad1f_PlaylistManager::readStatus, "foreign.dat");
		loadFails(S3, Audioplayer_1596053650_5f32262b07_PlaylistManager.class, Audioplayer_1596053650_5f32262b07_PlaylistManager::readStatus, "foreign.dat");
	}

	private void loadFails(String screen, Class<?> manager, Function<ContextWrapper, PlaylistStatus> readStatus, String file) {
		String prefix = "com.ixlerel.dev28802.app853565." + screen + ".PlaylistManager.";
		run(load(prefix, manager, file, DAY));
		assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));
	}

	/** The service playing a list takes it as expanded, whichever manager expands it. */
	@Test
	public void expandedListReachesTheServicePlayingIt() throws Exception {
		// One bound service instance is shared by all three expansions.
		AudioService service = TestHost.bindAudioService().get();
		expandUnderService(service, S1, Audioplayer_1596049120_222cee85e4_PlaylistManager.class,
				Audioplayer_1596049120_222cee85e4_PlaylistManager::getCurrentPlaylist, Audioplayer_1596049120_222cee85e4_PlaylistManager::setCurrentPlaylist);
		expandUnderService(service, S2, Audioplayer_1596053635_88bb8fad1f_PlaylistManager.class,
				Audioplayer_1596053635_88bb8fad1f_PlaylistManager::getSharedPlaylist, Audioplayer_1596053635_88bb8fad1f_PlaylistManager::setSharedPlaylist);
		expandUnderService(service, S3, Audioplayer_1596053650_5f32262b07_PlaylistManager.class,
				Audioplayer_1596053650_5f32262b07_PlaylistManager::getCurrentPlaylist, Audioplayer_1596053650_5f32262b07_PlaylistManager::setCurrentPlaylist);
	}

	private void expandUnderService(AudioService service, String screen, Class<? extends IntentService> manager, Supplier<Playlist> shared, Consumer<Playlist> setShared) {
		Playlist template = new Playlist.PlaylistExpander(screen + "/playlist_1", screen).build();
		setShared.accept(template);
		// The service plays the template before expanding, so the check below shows it was handed
		// the new list.
		service.setPlaylist(template);
		run(expandIntent("com.ixlerel.dev28802.app853565." + screen + ".PlaylistManager.", manager, screen));
		// Expansion makes a new playlist object, and the service must hold that same object.
		assertNotSame(template, shared.get());
		assertSame(shared.get(), service.getPlaylist());
	}

	// ---- the screens ----

	@Test
	public void screenExpandsItsPlaylistThroughItsManagerAndRefreshExpandsAgain() throws Exception {
		// The screen's start requests are only recorded by Robolectric; runStartedManagers runs
		// them one at a time.
		TestHost.bindAudioService();
		ActivityController<Audioplayer_1596053635_88bb8fad1f> screen = Robolectric.buildActivity(Audioplayer_1596053635_88bb8fad1f.class).setup();
		Audioplayer_1596053635_88bb8fad1f activity = screen.get();
		// LOAD finds no file, so the screen asks for EXPAND
		assertEquals(Arrays.asList("action.LOAD", "action.EXPAND"), runStartedManagers());
		RecyclerView list = activity.findViewById(R.id.recycler);
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		// Five items: the three from the arrays, then the two tracks of the served list, which
		// replace the list entry.
		assertEquals(5, adapter.getItemCount());
		assertEquals("Server Tone", adapter.getItem(3).title);
		assertEquals("Server Radio", adapter.getItem(4).title);
		assertTrue(app.getFileStreamPath(S2 + "_playlist.json").exists());

		// Adds a third entry to the served list, so refreshing must expand to six items and
		// resolve audio/tone5.wav against HOST.
		listBody = M3U + "#EXTINF:3,Third Tone\naudio/tone5.wav\n";
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(Arrays.asList("action.EXPAND"), runStartedManagers());
		// The adapter is read again from the list rather than reusing the earlier reference.
		adapter = (TrackListAdapter) list.getAdapter();
		assertEquals(6, adapter.getItemCount());
		assertEquals(HOST + "/audio/tone5.wav", adapter.getItem(5).uri);
		screen.pause().stop().destroy();
	}

	@Test
	public void screenWithNothingToExpandListsItsArraysAtOnce() {
		TestHost.bindAudioService();
		ActivityController<Audioplayer_1596049120_222cee85e4> screen = Robolectric.buildActivity(Audioplayer_1596049120_222cee85e4.class).setup();
		Audioplayer_1596049120_222cee85e4 activity = screen.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		// The four array entries are listed straight away, and no manager is started for them.
		assertEquals(4, adapter.getItemCount());
		assertEquals("Low Tone", adapter.getItem(0).title);
		assertEquals(new ArrayList<String>(), runStartedManagers());
		screen.pause().stop().destroy();
	}

	// ---- helpers ----

	private void listen(String prefix) {
		// Records the five broadcast actions under this prefix into received.
		TestHost.record(received, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private Intent intent(String action, Class<?> manager) {
		// An explicit intent naming the manager class, so starting it reaches that service.
		return new Intent(action, null, app, manager);
	}

	private Intent load(String prefix, Class<?> manager, String file, long maxAge) {
		Intent load = intent(prefix + "action.LOAD", manager);
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	private Intent expandIntent(String prefix, Class<?> manager, String screen) {
		Intent expand = intent(prefix + "action.EXPAND", manager);
		// Array ids are looked up by the screen's resource names; getIdentifier gives 0 when no
		// such array exists.
		expand.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
		expand.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()));
		return expand;
	}

	/** Starts the manager with the intent, as startService would, and waits for its worker thread. */
	private void run(Intent intent) {
		// Clearing first leaves only this run's broadcasts for assertBroadcast and actions to
		// inspect.
		received.clear();
		TestHost.startService(intent);
		idle();
	}

	/** Runs the playlist-manager intents the app has started until none is left; gives their actions. */
	private List<String> runStartedManagers() {
		List<String> actions = new ArrayList<>();
		// Each call removes the next recorded start request; those that are not for a playlist
		// manager, such as the audio service, are skipped.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			String name = next.getComponent().getClassName();
			if (!name.endsWith("_PlaylistManager")) continue;
			run(next);
			String action = next.getAction();
			// Keeps the action from action. onwards, e.g. action.LOAD, dropping the screen prefix.
			actions.add(action.substring(action.indexOf("action.")));
		}
		return actions;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : received) actions.add(i.getAction());
		return actions;
	}

	/** Exactly one broadcast, of this action, with this STATUS extra (null: none expected). */
	private void assertBroadcast(String action, String status) {
		// The list must hold this single action and nothing else.
		assertEquals(Arrays.asList(action), actions());
		assertEquals(status, received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	private static List<String> describe(Playlist p) {
		assertNotNull(p);
		List<String> items = new ArrayList<>();
		// Each item is described as its type and URI, e.g. ASSET tone1.wav.
		for (int i = 0; i < p.size(); i++) items.add(p.getItem(i).type + " " + p.getItem(i).uri);
		return items;
	}
}
