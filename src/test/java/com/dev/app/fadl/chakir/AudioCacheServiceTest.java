/*
 * Tests the download cache service against LocalServer, recording every cache broadcast as a short
 * string such as "STATUS_CHANGE:QUEUED". setUp starts the server, listens for eight cache
 * broadcasts, clears the map stored under CACHE, creates the service and points it at that file.
 * It then runs any services started on the way and empties the record, so each test sees only its
 * own events. Tests call the service directly and use Host.runServices to hand over the intents it
 * starts, then check broadcast order, cache state and the files on disk.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download cache against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One file name is used by setUp, by putCacheMap and by the reload test, which needs a fresh
     * service to read back what this one saved.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Each entry is the part of the action after its last dot, plus ":" and the STATUS extra when
     * the intent has one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The server binds a free port chosen at start, so the base URL is built from the port it
        // actually got.
        server = LocalServer.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent filter must hold every category an intent carries, so adding the default
        // category lets intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.dev.app.fadl.chakir.AudioCache.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String a = intent.getAction();
                String status = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATUS");
                // For example, an action ending in ".STATUS_CHANGE" with status "QUEUED" is
                // recorded as "STATUS_CHANGE:QUEUED".
                broadcasts.add(a.substring(a.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // Storing null under CACHE before the service exists keeps a map left by an earlier test
        // from being picked up.
        AudioCacheService.putCacheMap(CACHE, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile(CACHE);
        // Runs whatever creating the service and setting its file started; the record is cleared
        // afterwards so startup events never reach a test's assertions.
        Host.runServices();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String url = base + "/song.mp3";
        assertTrue(service.download(url));
        // Hands the started intents to the service and idles the main looper, so the download and
        // its broadcasts finish before the checks.
        Host.runServices();
        assertTrue(broadcasts.toString(), broadcasts.contains("STATUS_CHANGE:QUEUED"));
        // DOWNLOADING must appear earlier in the record than DOWNLOADED.
        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertTrue(broadcasts.contains("STATUS_CHANGE:DOWNLOADED"));
        assertTrue(service.isCached(url));
        // The cached file must match all 100000 bytes the server sent.
        assertArrayEquals(LocalServer.SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));

        broadcasts.clear();
        // A second request for a cached URL must report ALREADY_IN_CACHE, start no download, and
        // leave no foreground work behind.
        service.download(url);
        Host.runServices();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertFalse(broadcasts.contains("DOWNLOADING"));
        assertTrue("no download left in the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void firstCacheFileKeepsWhatWasQueuedBefore() {
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download is queued before the fresh service has a cache file; setting the file
        // afterwards must keep the QUEUED entry rather than replace the map.
        fresh.download(base + "/song.mp3");
        fresh.setCurrentFile("first.dat");
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem(base + "/song.mp3").state);
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        // SAVE_CACHE makes the service start AudioCacheSaver; that started intent is taken off the
        // queue below.
        service.onStartCommand(new Intent("com.dev.app.fadl.chakir.AudioCache.action.SAVE_CACHE"), 0, 2);
        Thread.sleep(5);
        Method handle = AudioCacheSaver.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Calling onHandleIntent directly runs the save on this thread, without Host or the
        // saver's worker looper.
        handle.invoke(Robolectric.buildIntentService(AudioCacheSaver.class).create().get(), shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        // The status change comes after the saver has run but before its SAVED result is delivered
        // on the main looper.
        service.cacheMap.setStatus(base + "/song.mp3", CacheItem.CacheState.READY);
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("SAVED"));
        // Because of that later change, an ONLY_IF_CHANGED request must still start the saver
        // again.
        service.onStartCommand(new Intent("com.dev.app.fadl.chakir.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dev.app.fadl.chakir.extra.ONLY_IF_CHANGED", true), 0, 3);
        Intent again = shadowOf(app).getNextStartedService();
        assertTrue("the change is saved again", again != null && again.getComponent().getClassName().equals(AudioCacheSaver.class.getName()));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        String url = base + "/song.mp3";
        service.download(url);
        Host.runServices();
        service.onStartCommand(new Intent("com.dev.app.fadl.chakir.AudioCache.action.SAVE_CACHE"), 0, 2);
        Host.runServices();
        assertTrue(broadcasts.contains("SAVED"));

        // Storing null under CACHE means the fresh service can only know the URL by loading the
        // saved file.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.isCached(url));
        fresh.onStartCommand(new Intent("com.dev.app.fadl.chakir.AudioCache.action.LOAD_CACHE")
                .putExtra("com.dev.app.fadl.chakir.extra.FILENAME", CACHE), 0, 2);
        Host.runServices();
        // The loaded map has to be made current before lookups see it; the path must then equal
        // the one the first service stored.
        fresh.setCurrentFile(CACHE);
        assertTrue(fresh.isCached(url));
        assertEquals(service.getCachePath(url), fresh.getCachePath(url));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        service.download(url);
        Host.runServices();
        File file = new File(service.getCachePath(url));
        assertTrue(service.deleteCache(url));
        // Deletion finishes off the test thread, so this polls for up to 500 rounds of 10 ms,
        // about 5 seconds, idling the main looper each time so DELETED can arrive.
        for (int i = 0; i < 500 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void missingFileAndWebPageEndInError() throws Exception {
        // The server answers /gone.mp3 with 404.
        service.download(base + "/gone.mp3");
        Host.runServices();
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/gone.mp3").state);

        // /page.html comes back 200 but as text/html; it must still end in ERROR, and no file may
        // be left at its cache path.
        service.download(base + "/page.html");
        Host.runServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/page.html").state);
        assertFalse(new File(service.getCachePath(base + "/page.html")).exists());
    }
}
