/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a fixed byte
 * pattern. Each service the cache service starts is taken from the application shadow and run by
 * hand with its intent, so the tests control when downloads, saves and loads happen. Broadcasts
 * from the cache, saver and loader are collected into one list and checked by action name, status
 * or extras. The tests cover three cases: a download with autoplay, a repeat request answered from
 * cache and a delete that finishes after the service is destroyed; keeping entries across the
 * first cache-file switch; and a save and load round trip.
 */
package com.ixlerel.dev28802.app853565;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixlerel.dev28802.app853565.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService started with its intents; the services it starts are run with the intents it gave them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.ixlerel.dev28802.app853565.";
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each byte is i*7 cut to a byte, so the pattern repeats every 256 bytes, e.g. index 40
        // gives 280, stored as 24.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/tone3.wav", ex -> TestHost.send(ex, 200, "audio/wav", BODY));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/tone3.wav";

        TestHost.record(broadcasts, P + "AudioCache.broadcast.",
                "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR");
        TestHost.record(broadcasts, P, "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the service that the cache service started last, with its intent. */
    private <T extends android.app.Service> void runStarted(Class<T> type) {
        // Removes the intent from the shadow's record, so a later call returns the next start, and
        // null once none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        TestHost.startService(intent);
        TestHost.idle();
    }

    private List<String> actions(String prefix) {
        List<String> result = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().startsWith(prefix)) {
                String name = i.getAction().substring(prefix.length());
                // Status changes are tagged with their status extra, e.g. STATUS_CHANGE:QUEUED, so
                // expectations check the order of states.
                result.add(name.equals("STATUS_CHANGE") ? name + ":" + i.getStringExtra(P + "extra.STATUS") : name);
            }
        }
        return result;
    }

    private Intent lastOf(String action) {
        Intent last = null;
        // Keeps the last match, or null when none was recorded.
        for (Intent i : broadcasts) if (i.getAction().equals(action)) last = i;
        return last;
    }

    @Test
    public void downloadAutoplaysThenAnswersFromCacheThenDeletes() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // An immutable broadcast PendingIntent for autoplay; it is later expected as the first
        // broadcast on the application shadow.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        runStarted(FileDownloader.class);

        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), actions(P + "AudioCache.broadcast."));
        String path = service.getCachePath(url);
        // The DOWNLOADED broadcast names the same path that getCachePath gives for the URL.
        assertEquals(path, lastOf(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getFilePath(item.fileName));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A second request for a cached URL answers with ALREADY_IN_CACHE, starts no downloader
        // and leaves the foreground state.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, lastOf(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // the service is gone before the file's deletion comes back
        broadcasts.clear();
        // The map is taken before destroy so it can still be checked once the deletion comes back.
        AudioCacheMap map = ReflectionHelpers.getField(service, "cacheMap");
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 3);
        controller.destroy();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // a DELETED broadcast posted meanwhile gets delivered.
        for (int i = 0; i < 500 && lastOf(P + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(path, lastOf(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(url));
    }

    @Test
    public void firstCacheFileTakesTheEntriesGatheredBefore() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The entry is set before any cache file is chosen; after switchCacheFile starts the
        // loader and the loader runs, the entry is still QUEUED.
        service.setItemStatus(url, CacheState.QUEUED);
        // nanoTime keeps the file name apart from the files of other runs.
        service.switchCacheFile("test_cache_" + System.nanoTime() + ".dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(CacheState.QUEUED, service.getItem(url).state);
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String other = url.replace("tone3", "tone4");
        service.setItemStatus(url, CacheState.QUEUED);
        service.setItemStatus(other, CacheState.DOWNLOADED);
        service.setItemFlag(other, true);
        service.setPosition(other, 1234);
        String fileName = "test_cache_" + System.nanoTime() + ".dat";

        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 1);
        // This is the map held for the file name before the saver runs; after loading, a different
        // object must come back for the same name.
        AudioCacheMap saved = AudioCacheService.getCacheMap(fileName);
        runStarted(AudioCacheSaver.class);
        assertEquals(fileName, lastOf(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(fileName).exists());

        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", fileName)).startCommand(0, 2);
        runStarted(AudioCacheLoader.class);
        assertNotNull(lastOf(P + "AudioCacheLoader.broadcast.LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap(fileName);
        assertNotSame(saved, loaded);
        assertEquals(CacheState.QUEUED, loaded.getStatus(url));
        // Only the entry flagged with setItemFlag reads back as cached, and its position 1234 is
        // kept.
        assertFalse(loaded.isCached(url));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(other));
        assertTrue(loaded.isCached(other));
        assertEquals(1234, loaded.getItem(other).position);
    }
}
