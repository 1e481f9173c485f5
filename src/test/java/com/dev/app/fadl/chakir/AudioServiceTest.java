/*
 * Drives the playback service through Robolectric's ShadowMediaPlayer, where every data source
 * reports a length of 2000 ms and is recorded in sources. setUp listens for five player
 * broadcasts, builds the two-track asset playlist "two" and gives it to a newly created service.
 * send delivers an action, with an optional track index, through onStartCommand and idles the main
 * looper so prepare callbacks and broadcasts run before any check. states() picks the STATE extra
 * from each STATE_CHANGED broadcast in the order received.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service driven through a playlist of the two shipped asset tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private AudioService service;
    private Playlist playlist;
    /**
     * Each data source the player is given, in order; the cache test reads the last entry to see
     * whether a local file or the URL was opened.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            sources.add(source);
            // Duration 2000 ms and no preparation delay, so a track prepares as soon as the looper
            // runs and ends 2000 ms after it starts.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.dev.app.fadl.chakir.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("two", "Two");
        // The arrays are files, titles, descriptions and source types, matched by index; both
        // tracks are read from assets and have empty descriptions.
        playlist = e.expand(new String[] {"morning_walk.mp3", "evening_tide.mp3"}, new String[] {"Morning Walk", "Evening Tide"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, leaving the choice of track to the service.
        if (index >= 0) {
            intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra("com.dev.app.fadl.chakir.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void controlsChangeStateAndBroadcast() {
        // Starting track 0 must pass through Preparing then Playing, take its length from the
        // provider, and post a foreground notification.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Morning Walk", service.getTrackTitle());
        assertEquals(2000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());

        send(service.getNextAction(), -1);
        assertEquals("Evening Tide", service.getCurrentItem().title);
        // Next then previous must return the playlist to index 0.
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        broadcasts.clear();
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After clearing, the first broadcast must be the one carrying the new seek position,
        // 1500.
        assertEquals(1500, broadcasts.get(0).getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped player reports position -1 and leaves the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void finishTrack() {
        // Advances the paused main looper by 2100 ms, past the 2000 ms track length, so the shadow
        // player reports completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Index 1 is the last of the two tracks, so with repeat off the end of the track stops
        // playback.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertTrue("repeat off ends at the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, finishing index 1 wraps round to index 0 and keeps playing.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track, so the index stays 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Back to OFF, finishing index 0 moves on to index 1.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void playWithoutItsPlaylistWaitsForTheManager() {
        service.setPlaylist(null);
        // The play request names playlist "two" and track 1 while the service has no playlist, so
        // it must stay stopped.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", "two")
                .putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", 1);
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        // Once the static loaded-playlist hook receives "two", the waiting request runs and plays
        // track 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evening Tide", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unreadableTrackIsAnError() {
        // Null titles and descriptions are passed for the one asset track, which does not exist.
        playlist = new Playlist.PlaylistExpander("bad", "Bad").expand(new String[] {"missing.mp3"}, null, null, new String[] {"asset"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The last broadcast must be ERROR and the player must end stopped.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("ERROR"));
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws Exception {
        String url = "http://127.0.0.1:9/episode.mp3";
        File copy = File.createTempFile("episode", ".mp3");
        // Builds a cache map that marks the URL as cached at the temp file, and stores it under
        // the name the cache service uses.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, copy.getPath());
        cache.setCached(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] {url, url + "?other"},
                null, null, new String[] {"url", "url"}).build());
        send(service.getPlayAction(), 0);
        // Track 0 is in the map, so the player must open the local copy instead of the URL.
        assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
        send(service.getPlayAction(), 1);
        // The "?other" URL has no entry, so the player opens the URL itself.
        assertEquals(DataSource.toDataSource(url + "?other"), sources.get(sources.size() - 1));
    }
}
