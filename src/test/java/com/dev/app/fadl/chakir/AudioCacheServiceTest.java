package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
    static final byte[] SONG = new byte[100000];
    private static final String CACHE = "audio_cache.dat";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    /** Serves /song.mp3 as audio and /page.html as a web page; anything else is 404. */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/song.mp3") ? SONG : "<html>status</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.equals("/song.mp3") || path.equals("/page.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        server = serve();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.dev.app.fadl.chakir.AudioCache.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String a = intent.getAction();
                String status = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATUS");
                broadcasts.add(a.substring(a.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
        AudioCacheService.putCacheMap(CACHE, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile(CACHE);
        runStartedServices();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Does the host's part: runs each intent service the app started, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String url = base + "/song.mp3";
        assertTrue(service.download(url));
        runStartedServices();
        assertTrue(broadcasts.toString(), broadcasts.contains("STATUS_CHANGE:QUEUED"));
        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertTrue(broadcasts.contains("STATUS_CHANGE:DOWNLOADED"));
        assertTrue(service.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));

        broadcasts.clear();
        service.download(url);
        runStartedServices();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertFalse(broadcasts.contains("DOWNLOADING"));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        String url = base + "/song.mp3";
        service.download(url);
        runStartedServices();
        service.onStartCommand(new Intent("com.dev.app.fadl.chakir.AudioCache.action.SAVE_CACHE"), 0, 2);
        runStartedServices();
        assertTrue(broadcasts.contains("SAVED"));

        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.isCached(url));
        fresh.setCurrentFile(CACHE);
        runStartedServices();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(fresh.isCached(url));
        assertEquals(service.getCachePath(url), fresh.getCachePath(url));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        service.download(url);
        runStartedServices();
        File file = new File(service.getCachePath(url));
        assertTrue(service.deleteCache(url));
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
        service.download(base + "/gone.mp3");
        runStartedServices();
        assertTrue(broadcasts.toString(), broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/gone.mp3").state);

        service.download(base + "/page.html");
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/page.html").state);
        assertFalse(new File(service.getCachePath(base + "/page.html")).exists());
    }
}
