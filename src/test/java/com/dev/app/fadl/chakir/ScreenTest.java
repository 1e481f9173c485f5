/*
 * Base for screen tests: each test gets the application and a fresh LocalServer, and every
 * MediaPlayer source is given a 60-second duration. The server is stopped after each test.
 */
package com.dev.app.fadl.chakir;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What every screen's test starts from: the app, a web server on 127.0.0.1, a player for any track. */
abstract class ScreenTest {
    HttpServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        // MediaInfo(60000, 0): a 60000 ms duration and no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test can start its own.
        server.stop(0);
    }
}
