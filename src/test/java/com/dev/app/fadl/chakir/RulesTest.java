/*
 * Robolectric tests check the app's core rules directly, without opening a screen. They cover
 * reading a status page and stream metadata into StreamInfo, formatting millisecond times, merging
 * and stepping through a Playlist under its repeat and shuffle modes, a loader failing on a
 * corrupt file, AudioCacheMap paths and merges, and the local broadcasts FileDownloader sends.
 * Each test builds its own objects and shares only the application context.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and services rest on: reading status pages, playlist order, cache paths, downloads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void statusPageIsReadSpanBySpan() {
        StreamInfo info = StreamInfo.parse(LocalServer.STATUS);
        assertEquals(12, info.currentListeners);
        assertEquals(40, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals(1, info.online);
        assertEquals("Morning Show", info.getStreamTitle());
        // A page with no container div gives the one shared empty instance, which is why identity
        // is asserted rather than equality.
        assertSame("no container, no status", StreamInfo.empty(), StreamInfo.parse("<html><div>x</div></html>"));
        assertEquals("Artist - Song", StreamInfo.fromMetadata("StreamTitle='Artist - Song';").getStreamTitle());
        // Text without the StreamTitle='…'; pattern also falls back to that shared empty instance.
        assertSame(StreamInfo.empty(), StreamInfo.fromMetadata("Morning Walk"));
        // The result keeps the nested div whole, so a closing tag ends the match only at the
        // container's own depth, not at the first </div>.
        assertEquals("<div>in</div>", HtmlParser.getTag("<div class=\"container\"><div>in</div></div>", "div", "container"));
    }

    @Test
    public void timesShowMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 61000 ms is 61 s, so 1 minute and 1 second, with the seconds padded to two digits;
        // 3723000 ms is 3723 s, so 1 h 2 min 3 s, and the hour field appears only when it is
        // nonzero.
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void playlistMergesTracksAndMovesByItsModes() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p", "P");
        // The arrays run in parallel per track (file, title, description, source); the description
        // array here is null.
        e.expand(new String[] {"a", "b"}, new String[] {"A", "B"}, null, new String[] {"asset", "url"});
        // "b" is already in the list, so only "c" is added, as the third item with source
        // "stream", which counts as live.
        Playlist p = e.expand(new String[] {"b", "c"}, new String[] {"B", "C"}, null, new String[] {"url", "stream"}).build();
        assertEquals("a file already there is not added twice", 3, p.size());
        assertTrue(p.getItem(2).source.isLive());

        // Index 2 is the last track, "C".
        p.setCurrentIndex(2);
        // A finished track at the end returns null, but a manual next wraps to index 0, and
        // previous from there wraps back to the last index.
        assertNull("repeat off ends after the last track", p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("a user's next wraps round", "A", p.advance(Playlist.AdvanceReason.MANUAL).title);
        assertEquals("previous wraps round", "C", p.previous().title);
        // ONE_TRACK replays the current track when it ends, yet a manual next still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("C", p.advance(Playlist.AdvanceReason.TRACK_ENDED).title);
        assertEquals("A", p.advance(Playlist.AdvanceReason.MANUAL).title);

        // The mode must be set before shuffle() so that advance follows the shuffled order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            seen.add(p.advance(Playlist.AdvanceReason.MANUAL).title);
        }
        // Three advances over three tracks that cover all three titles means no title repeated
        // within the round.
        assertTrue("a shuffled round plays every track once", seen.containsAll(java.util.Arrays.asList("A", "B", "C")));
    }

    @Test
    public void corruptPlaylistFileFailsTheLoader() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load runs synchronously here, so the failed state can be checked right after it.
        loader.load(app, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void cacheGivesEachUrlItsOwnPathAndMergesDownloads() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Both URLs end in song.mp3 but differ in host, so a path built from the file name alone
        // would collide.
        String first = map.createPath("http://a.test/x/song.mp3");
        map.setPath("http://a.test/x/song.mp3", first);
        String second = map.createPath("http://b.test/y/song.mp3");
        assertNotEquals(first, second);
        assertEquals("a file's path is its own key", first, map.getPath(first));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://a.test/x/song.mp3", first);
        other.setCached("http://a.test/x/song.mp3", true);
        other.setPath("http://c.test/z.mp3", "/z.mp3");
        // For a URL both maps know, the copy marked cached wins; URLs only the other map has are
        // added.
        map.mergeFrom(other);
        assertTrue("a downloaded copy wins", map.isCached("http://a.test/x/song.mp3"));
        assertTrue(map.contains("http://c.test/z.mp3"));
    }

    @Test
    public void downloaderKeepsAFileThatIsThereAndHonoursCancel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each action is the downloader's broadcast prefix plus a status; the receiver records
        // only the part after the last dot.
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.dev.app.fadl.chakir.FileDownloader.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The temp file already exists, so the first request, which has no OVERWRITE extra, keeps
        // it and is expected to broadcast DOWNLOADED.
        File there = File.createTempFile("kept", ".mp3");
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", "http://127.0.0.1:1/kept.mp3")
                .putExtra("com.dev.app.fadl.chakir.extra.TO_PATH", there.getPath());
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();

        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The cancel for the same URI is recorded on this instance before any work starts.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", "http://127.0.0.1:1/kept.mp3"), 0, 1);
        // onHandleIntent is called by reflection on the same instance so that the cancel recorded
        // by onStartCommand still applies.
        java.lang.reflect.Method handle = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // putExtra changes request itself; OVERWRITE makes the existing file no reason to stop, so
        // the run reaches the cancel and broadcasts CANCELLED.
        handle.invoke(downloader, request.putExtra("com.dev.app.fadl.chakir.extra.OVERWRITE", true));
        // LocalBroadcastManager delivers through the main looper, so nothing is heard until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[DOWNLOADED, CANCELLED]", heard.toString());
    }
}
