/*
 * Robolectric tests of the Audio469125 screen, driven through its buttons, its shuffle indicator,
 * the options menu and row choices. Results are read from Host.audioService, Host.cacheService,
 * the views, toasts and dialogs. A playlist saved before launch swaps rows 1 and 2 for the local
 * server's episode and a stream, and the services run after each action that needs them. Recreate
 * stands in for a rotation, and a fresh launch shows which settings the screen keeps.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen Audio469125 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469125Test extends ScreenTest {
    /**
     * Returns the built activity for tests that never recreate it.
     */
    private static Audio469125 launch() throws Exception {
        return Host.<Audio469125>launch("Audio469125").get();
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio469125 screen = launch();
        assertEquals("Live Radio", screen.getTitle().toString());
        // Four rows is the default playlist's length.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void playNextAndPauseFollowTheService() throws Exception {
        Audio469125 screen = launch();
        screen.findViewById(R.id.play).performClick();
        // Play starts the first track; next then moves to row 1, which the title view must follow.
        Host.runServices();
        screen.findViewById(R.id.next).performClick();
        Host.runServices();
        assertEquals("Evening Tide", Screens.text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPaused());
        // After pause the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleIndicatorTogglesAndIsKept() throws Exception {
        Audio469125 screen = launch();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The second click turns shuffle back off, as the toast says.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // A third click leaves shuffle on, which the fresh screen below must pass to the service
        // when it plays.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        launch().findViewById(R.id.play).performClick();
        Host.runServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
    }

    @Test
    public void statusPageIsShownAndKeptAcrossRotation() throws Exception {
        // The status page is served locally, so its bitrate line appears.
        Screens.savePlaylist("Audio469125", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        ActivityController<Audio469125> controller = Host.launch("Audio469125");
        Screens.choose(controller.get(), 6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // Rebuilding the activity must keep the same status text once the services have run.
        controller.recreate();
        Host.runServices();
        assertTrue(Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void assetInfoAskedForJustBeforeARotationShowsOnceThePlaylistLoads() throws Exception {
        // Row 0 of the default playlist must show Morning Walk once the rebuilt screen has loaded.
        Dialog info = Screens.infoAskedJustBeforeARotation(Host.<Audio469125>launch("Audio469125"), 0);
        assertEquals("Morning Walk", Screens.text(info, R.id.title_text));
    }

    @Test
    public void unreachableStatusPageIsRememberedAsFailed() throws Exception {
        // Port 1 on loopback never answers, so the status fetch fails.
        Screens.savePlaylist("Audio469125", "http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/status.html");
        Audio469125 screen = launch();
        Screens.choose(screen, 6, 2);
        assertEquals("http://127.0.0.1:1/status.html", screen.lastFailedUrl);
        // The dialog still opens with the row's title after the failure.
        assertEquals("Live Radio", Screens.text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamIsRefusedAsAlarm() throws Exception {
        // Storage is granted first, so the only refusal left is the live-stream rule.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 of the default playlist is refused with the live-stream toast.
        Screens.choose(launch(), 3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // No alarm sound was written, so the default alarm URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOfAnEpisodeCarriesItsLink() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469125", episode, "http://127.0.0.1:1/live");
        Audio469125 screen = launch();
        Screens.choose(screen, 4, 1);
        // The shared text is the prefix, the episode title and its URL.
        assertEquals("Listening to Episode 1 " + episode,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenPlayStartsTheEpisodeFromTheCache() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469125", episode, "http://127.0.0.1:1/live");
        Audio469125 screen = launch();
        // This choice on row 1 both downloads the episode and plays it, so the file exists and the
        // service is playing.
        Screens.choose(screen, 11, 1);
        File file = new File(Host.cacheService.getCachePath(episode));
        assertTrue(file.exists());
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Episode 1", Host.audioService.getTrackTitle());
        Screens.choose(screen, PlaylistAdapter.GROUP_DELETE_DOWNLOAD, 1);
        // Deleting the download is posted to the main looper, so the file is gone only after it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Audio469125 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        // The manager's stored status must be SAVED after the refresh.
        assertEquals(PlaylistStatus.SAVED, Audio469125_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
