/*
 * Checks the "Track info" entry of each screen's long-press menu against a local HttpServer that
 * is bound before each test and stopped after it, plus ShadowMediaMetadataRetriever tags keyed by
 * data source. A test starts a screen bound to AudioService, runs the playlist manager requests
 * when that screen needs them, and picks the menu entry for a row. It then polls the main looper
 * until the info dialog shows and reads its TextViews. The server's handler threads read the
 * statusHits, statusCode, statusPage and gate fields, so these are atomic or volatile, and a test
 * sets them before the request is made.
 */
package com.ixlerel.dev28802.app853565;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" from each screen's context menu, against a local server (status page, remote file,
 * playlist to expand) and ShadowMediaMetadataRetriever tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String STREAM = "http://127.0.0.1:8089/stream";
	/**
	 * Both the key for the shadow retriever's tags and the one entry of /list.m3u, so tags added
	 * under it are what the expanded playlist row reads.
	 */
	private static final String FILE = "http://127.0.0.1:8089/audio/tone3.wav";
	/**
	 * The dialog joins its lines with the platform separator, so the expected texts are built with
	 * it rather than "\n".
	 */
	private static final String NL = System.getProperty("line.separator");

	private HttpServer server;
	/**
	 * Counts /7.html requests. The failed-status test expects 1 after two "Track info" picks,
	 * which shows the second answer came from memory.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();
	/**
	 * Applies only to requests whose User-Agent contains "Mozilla"; other clients always get 200.
	 */
	private volatile int statusCode = 200;
	private volatile String statusPage = "";
	/**
	 * A count of 0 lets each handler answer at once. A test swaps in a latch of 1 to hold the
	 * status request until it counts down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		server = TestHost.bind();
		// Without an executor, HttpServer runs handlers on its single dispatch thread, so a
		// handler blocked on gate would hold up every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				statusHits.incrementAndGet();
				try {
					gate.await();
				} catch (InterruptedException e) {
					// answer now
				}
				// Like a SHOUTcast v1 server: the page goes to browsers only, others get audio.
				String ua = ex.getRequestHeaders().getFirst("User-Agent");
				boolean browser = ua != null && ua.contains("Mozilla");
				// Non-browser clients get a short non-HTML body with status 200, so only the
				// browser-style request sees statusCode and statusPage.
				reply(ex, browser ? statusCode : 200, browser ? statusPage : "\u00ff\u00fbaudio");
			}
		});
		server.createContext("/list.m3u", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// One entry with a 12 s EXTINF duration and the title "Listed Tone", pointing at
				// FILE.
				reply(ex, 200, "#EXTM3U\n#EXTINF:12,Listed Tone\n" + FILE + "\n");
			}
		});
		server.createContext("/audio/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Every /audio/ path gets four bytes; the tags shown come from the shadow
				// retriever, not from this body.
				reply(ex, 200, "RIFF");
			}
		});
		server.start();
		// Any asset descriptor is the data source "asset" for the retriever.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
	}

	@After
	public void stopServer() {
		// Releases any handler still blocked on a closed gate before the server stops.
		gate.countDown();
		if (server != null) server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		// Passing null as the type sends no Content-Type header.
		TestHost.send(ex, code, null, body.getBytes("UTF-8"));
	}

	@Test
	public void liveStreamShowsSongAndStatusLines() throws Exception {
		// Fields in order: 3 current listeners, 1 for online ("Stream is online"), 5 peak, 32
		// maximum, 2 unique, 128 kbps, then the song, whose comma survives.
		statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,5,32,2,128,DJ Alpha - Song, Part 2</body></html>";
		Audioplayer_1596049120_222cee85e4 a = start(Audioplayer_1596049120_222cee85e4.class);

		// Row 3 here is the live stream; a ProgressDialog shows while the status page is fetched
		// in the background.
		trackInfo(a, 3);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Dialog info = waitForInfoDialog();
		// The row's name, a blank line, then the song from the status page.
		assertEquals("Local Radio" + NL + NL + "DJ Alpha - Song, Part 2", text(info, R.id.title_text));
		assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 5" + NL
				+ "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A live stream from the local server", text(info, R.id.description_text));
		// A live stream has no artist, album or year lines.
		assertFalse(shown(info, R.id.artist_text) || shown(info, R.id.album_text) || shown(info, R.id.year_text));
	}

	@Test
	public void failedStatusPageShowsOwnTextAndIsRemembered() throws Exception {
		statusCode = 404;
		Audioplayer_1596053650_5f32262b07 a = start(Audioplayer_1596053650_5f32262b07.class);
		// Delivers the load and expand requests this screen started, so the row the menu indexes
		// has its playlist data.
		runPlaylistManager();

		trackInfo(a, 2);
		Dialog info = waitForInfoDialog();
		assertEquals("Local Radio", text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));
		assertEquals("A live stream from the local server", text(info, R.id.description_text));
		// After the 404, the screen records the stream URL so it does not ask again.
		assertEquals(STREAM, a.lastBadHtml);

		// The next request for that stream does not ask the server again.
		info.dismiss();
		trackInfo(a, 2);
		// No background request this time: one idle of the main looper shows the dialog, and
		// statusHits stays at 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Local Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertEquals(1, statusHits.get());
	}

	@Test
	public void assetShowsItsTagsUnderTheTitle() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		// Bits per second: 705600 / 1000 gives 705, so "Bitrate: 705 kbps" drops the remainder.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
		Audioplayer_1596049120_222cee85e4 a = start(Audioplayer_1596049120_222cee85e4.class);

		trackInfo(a, 0);
		Dialog info = waitForInfoDialog();
		assertEquals("Low Tone" + NL + NL + "Generator - Low", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
		assertEquals("A short low beep from the app", text(info, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTagsOnEachScreen() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Three");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		List<String> lines = new ArrayList<>();
		// Both screens read the same file; comparing their stream lines shows they format it
		// identically.
		for (Class<? extends Activity> screen : Arrays.asList(Audioplayer_1596053650_5f32262b07.class, Audioplayer_1596053635_88bb8fad1f.class)) {
			Activity a = start(screen);
			runPlaylistManager();
			trackInfo(a, 1);
			Dialog info = waitForInfoDialog();
			assertEquals("Downloaded Tone" + NL + NL + "Generator - Three", text(info, R.id.title_text));
			lines.add(text(info, R.id.shoutcast_text));
			info.dismiss();
		}
		assertTrue(lines.get(0).endsWith("Bitrate: 128 kbps"));
		assertEquals(lines.get(0), lines.get(1));
	}

	@Test
	public void unreadableRemoteFileGivesNoStreamSection() throws Exception {
		// Makes the retriever throw for that data source, so no tags and no bitrate are read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("bad file"));
		Audioplayer_1596053650_5f32262b07 a = start(Audioplayer_1596053650_5f32262b07.class);
		runPlaylistManager();

		trackInfo(a, 1);
		Dialog info = waitForInfoDialog();
		assertEquals("Downloaded Tone", text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));
		assertFalse(shown(info, R.id.shoutcast_heading));
		// A failed file read leaves the bad-HTML memo untouched; only a failed status page sets
		// it.
		assertNull(a.lastBadHtml);
	}

	@Test
	public void cancellingTheWaitingDialogCancelsTheTask() throws Exception {
		// The closed gate blocks the status request, so the task is still running when the waiting
		// dialog is cancelled.
		gate = new CountDownLatch(1);
		statusPage = "<body>3,1,5,32,2,128,Song</body>";
		Audioplayer_1596053635_88bb8fad1f a = start(Audioplayer_1596053635_88bb8fad1f.class);
		runPlaylistManager();

		trackInfo(a, 2);
		// Kept before cancelling, because the screen clears metadataTask on cancel.
		final MetadataTaskBase task = a.metadataTask;
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		waiting.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(a.metadataTask);

		// Lets the blocked request finish. Once the task is FINISHED, no info dialog replaces the
		// waiting one and showingTrackInfo stays false.
		gate.countDown();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(waiting, ShadowDialog.getLatestDialog());
		assertFalse(a.showingTrackInfo);
	}

	@Test
	public void statusPageRules() throws Exception {
		// The body alone, without html around it; the song title keeps its commas.
		StreamMetadata m = RemoteMetadataTask.parse("7,1,9,50,4,64,A, B, C\n");
		assertEquals("A, B, C", m.getSongTitle());
		assertEquals(7, m.currentListeners);
		assertEquals(4, m.uniqueListeners);
		assertEquals(64, m.bitrate);
		// Not a status page: no data.
		assertSame(StreamMetadata.empty(), RemoteMetadataTask.parse("<html><body>Server busy</body></html>"));

		// An offline stream, asked as a browser (else the server sends audio).
		statusPage = "<HTML><BODY>0,0,4,32,0,0,</BODY></HTML>";
		final List<StreamMetadata> got = new ArrayList<>();
		// Runs the task with no screen; the listener is called on the main looper, which waitFor
		// keeps idling.
		new RemoteMetadataTask(new MetadataTaskBase.Listener() {
			@Override
			public void onMetadataLoaded(StreamMetadata metadata) {
				got.add(metadata);
			}
		}).execute(STREAM);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !got.isEmpty();
			}
		});
		assertEquals(1, got.size());
		assertEquals(0, got.get(0).status);
		assertEquals(4, got.get(0).peakListeners);
		assertEquals(32, got.get(0).maxListeners);
		assertEquals("", got.get(0).getSongTitle());
	}

	/** Starts a screen bound to a real AudioService, as the app runs it. */
	private static <T extends Activity> T start(Class<T> screen) {
		// Registered before the screen is built, so the bindService call made during setup
		// receives this service's binder.
		TestHost.bindAudioService();
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Long-press menu of the screen, then its "Track info" entry for the row at index. */
	private static void trackInfo(Activity a, int index) {
		// The screen's own listener fills the menu for the row. The entry is found by its label,
		// not its position, and the test fails if it is missing.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((TrackListAdapter.ContextMenuListener) a).onCreateTrackContextMenu(menu, index);
		String label = a.getString(R.string.audio_context_menu_track_info);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (label.contentEquals(item.getTitle())) {
				a.onContextItemSelected(item);
				return;
			}
		}
		fail("no Track info entry for row " + index);
	}

	/** Runs the playlist manager requests the screen sent (load, then expand), with their broadcasts. */
	private static void runPlaylistManager() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Four rounds, because broadcasts from one request can make the screen start the next
		// (load, then expand). Intents for other services are taken off the queue and not run.
		for (int round = 0; round < 4; round++) {
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) TestHost.startService(intent);
			}
			TestHost.idle();
		}
	}

	private static Dialog waitForInfoDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Requiring title_text tells the info dialog apart from the ProgressDialog, which
				// is also the latest showing dialog.
				return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Idles the main looper until the condition holds, for the tasks' background threads. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives background threads 10 s, idling the main looper each pass so results they post get
		// run, with 20 ms sleeps in between.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
