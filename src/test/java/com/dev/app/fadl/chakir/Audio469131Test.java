/*
 * Robolectric tests of the Audio469131 screen: row taps with repeat-one, tags read from a real
 * file, status pages, the storage permission path, share, and the cache check when the screen
 * comes back. One test writes its playlist with Playlist.PlaylistLoader under the file name the
 * screen loads, so its rows are a local file and a stream. Lifecycle round trips through the
 * controller stand in for leaving and returning, and the services run after each before the cache
 * is read.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screen Audio469131 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469131Test extends ScreenTest {
    /**
     * Returns the built activity for tests that need no controller.
     */
    private static Audio469131 launch() throws Exception {
        return Host.<Audio469131>launch("Audio469131").get();
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio469131 screen = launch();
        assertEquals("Evening Mix", screen.getTitle().toString());
        // Four rows is the default playlist's length.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rowTapPlaysAndRepeatOneReplaysTheTrack() throws Exception {
        Audio469131 screen = launch();
        // Repeat-one is chosen before the tap so it governs the track that starts.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Host.runServices();
        assertEquals("Evening Tide", Screens.text(screen, R.id.track_title));
        // Advancing the main looper 61 s would end any track of a minute or less; with repeat-one
        // the same title must still be playing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(61000));
        assertEquals("Evening Tide", Host.audioService.getTrackTitle());
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void fileTagsGoToTheirOwnFieldsAndSurviveRotation() throws Exception {
        File track = new File(app.getFilesDir(), "walk.mp3");
        // An empty file is enough, since its tags come from the shadow entries keyed by this path.
        track.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fadl Chakir");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.getPath()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Steps");
        // The four arrays run in parallel, one value per entry, giving a file row titled Walk and
        // a stream row titled Live.
        Playlist saved = new Playlist.PlaylistExpander("Audio469131", "Evening Mix").expand(new String[] {track.getPath(), "http://127.0.0.1:1/live"},
                new String[] {"Walk", "Live"}, new String[] {"", ""}, new String[] {"file", "stream"}).build();
        // Saved under the name the screen reads, so the launch below loads these two rows.
        new Playlist.PlaylistLoader(saved).save(app, "Audio469131_playlist.json");
        ActivityController<Audio469131> controller = Host.launch("Audio469131");
        // Row 0 is the file, whose artist and album must land in their own fields.
        Screens.choose(controller.get(), 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fadl Chakir", Screens.text(dialog, R.id.artist_text));
        assertEquals("First Steps", Screens.text(dialog, R.id.album_text));
        // After recreate and a services run, the rebuilt dialog must still show the artist.
        controller.recreate();
        Host.runServices();
        assertEquals("Fadl Chakir", Screens.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void statusPageOfALiveStreamIsShown() throws Exception {
        Screens.savePlaylist("Audio469131", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        Screens.choose(launch(), 6, 2);
        // The dialog title here comes from the fetched status page.
        assertTrue(Screens.text(ShadowDialog.getLatestDialog(), R.id.title_text).contains("Morning Show"));
    }

    @Test
    public void ringtoneIsSetOnceStorageIsGranted() throws Exception {
        Audio469131 screen = launch();
        // No rationale is set, so the request goes out directly with code 1.
        Screens.choose(screen, 1, 1);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The shadow grant comes before the callback, so the screen's own permission check passes
        // as well.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareOfAnEpisodeCarriesItsLink() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469131", episode, "http://127.0.0.1:1/live");
        Audio469131 screen = launch();
        Screens.choose(screen, 4, 1);
        assertEquals("Listening to Episode 1 " + episode,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedEpisodeWhoseFileVanishedIsMarkedMissingOnReturn() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469131", episode, "http://127.0.0.1:1/live");
        ActivityController<Audio469131> controller = Host.launch("Audio469131");
        Screens.choose(controller.get(), PlaylistAdapter.GROUP_DOWNLOAD, 1);
        File file = new File(Host.cacheService.getCachePath(episode));
        // The download ran at once, so the URL is cached before any lifecycle change.
        assertTrue(Host.cacheService.isCached(episode));
        // Leaving and returning with the file still on disk must keep it cached.
        controller.pause().stop().restart().start().resume();
        Host.runServices();
        assertTrue("a file that is there stays cached", Host.cacheService.isCached(episode));
        // Removing the file behind the cache's back is what the next return must detect.
        assertTrue(file.delete());
        Audio469131 again = controller.pause().stop().restart().start().resume().get();
        Host.runServices();
        // The second return found the file gone and dropped the entry.
        assertFalse("the cache sync found the file gone", Host.cacheService.isCached(episode));
        // A new download must write the file again, and deleting it afterward removes it once the
        // looper idles.
        Screens.choose(again, PlaylistAdapter.GROUP_DOWNLOAD, 1);
        assertTrue(file.exists());
        Screens.choose(again, PlaylistAdapter.GROUP_DELETE_DOWNLOAD, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Audio469131 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        // After refresh the manager's stored status must read SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio469131_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The toast is the only answer when no track is playing.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
